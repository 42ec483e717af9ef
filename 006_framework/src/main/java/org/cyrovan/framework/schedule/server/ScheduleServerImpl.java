/*
 * Runs a job by calling a named public method on a named Spring bean through reflection, on the IO
 * task pool. receive checks the bean and method on the caller's thread, copies the trace headers,
 * queues the call and returns a status right away. For jobs whose async flag is false, a Redis key
 * marks the job as running. The key lives for one minute and is renewed every 500 ms until the
 * call ends. destroy stops the renewal pool.
 */
package org.cyrovan.framework.schedule.server;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.cyrovan.framework.canary.feign.CanaryInfoHolder;
import org.cyrovan.framework.code.StatusInfo;
import org.cyrovan.framework.context.SpringApplicationContext;
import org.cyrovan.framework.exception.StatusException;
import org.cyrovan.framework.logging.Logger;
import org.cyrovan.framework.pool.IOTaskExecutor;
import org.cyrovan.framework.redis.RedisService;
import org.cyrovan.framework.schedule.ScheduleJob;
import org.cyrovan.framework.util.StringUtil;
import org.cyrovan.framework.web.holder.RequestHolder;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.util.ReflectionUtils;

public class ScheduleServerImpl implements ScheduleServer, DisposableBean {

  private static final String SYNC_KEY_PRE = "SYNC_SCHEDULE_JOB";

  private final Logger logger = Logger.newInstance(getClass());

  /**
   * Eight threads, shared by the renewal tasks of every running job.
   */
  private ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(8);


  @Override
  public String receive(ScheduleJob job) {
    // SUCCESS only means the job was checked and queued. Failures inside the async call are logged
    // and never returned.
    String message = "SUCCESS";
    try {
      /**
       * 判断是否有此Bean
       */
      Object target = SpringApplicationContext.getBean(job.getBeanName());
      Method method = getMethod(job);
      /**
       * 先缓存当前线程的header信息，异步处理使用。
       */
      final Map<String, String> headers = RequestHolder.getHeaders();
      String traceId = headers.get("X-B3-TraceId");
      String spanId = headers.get("X-B3-SpanId");

      // Each job id gets its own key, e.g. id 42 gives SYNC_SCHEDULE_JOB42.
      String key = SYNC_KEY_PRE + job.getId();
      /**
       * 此操作将被存放到线程池中进行异步处理
       */
      IOTaskExecutor.getInstance().execute(()->{
        ScheduledFuture<?> future = null;
        RedisService redisService = SpringApplicationContext.getBean(RedisService.class);
        CanaryInfoHolder.handle(headers, traceId, spanId);

        try {
          // A null async flag counts as asynchronous, so no key is written. The block is also
          // skipped when no RedisService bean is found.
          if (Boolean.FALSE.equals(job.getASync()) && redisService!=null) {
            redisService.putString(key, key, 1, TimeUnit.MINUTES);

            /**
             * 在定时任务执行的过程中，启用守护和执行逻辑的线程一并在线程池中
             * 守护线程启动时间为500ms后，并且每次执行500ms
             */
            future =scheduledExecutor.scheduleAtFixedRate(() -> {
              if (redisService.getExpire(key) != null) {
                /**
                 * 如果还在执行的过程中，则定时一分钟
                 */
                redisService.expire(key, 1, TimeUnit.MINUTES);
              }
            }, 500, 500, TimeUnit.MILLISECONDS);
          }

          logger.debug("执行定时任务开始: 任务id:{}", job.getId());
          String params = job.getParams();
          // A blank params string picks the no-argument call, as getMethod did when it looked up
          // the method. Otherwise params is passed as the single String argument.
          if (StringUtil.isBlank(params)) {
            method.invoke(target);
          } else {
            method.invoke(target, params);
          }
          logger.debug("执行定时任务成功,任务id:{}", job.getId());
        } catch (Exception e) {
          logger.error(e);
          logger.error("执行定时任务失败:{},任务id:{}", e.getMessage(), job.getId());
        }finally {
          /**
           * 终止定时续期并清除缓存key
           */
          if (future!=null){
            future.cancel(true);
          }
          if (redisService!=null){
            redisService.delete(key);
          }
        }
        return null;
      }).thenRun(()->{
        try {
          /**
           * 清除线程的header，防止使用线程池中线程时出现问题。
           */
          CanaryInfoHolder.cleanHeaders();
        } catch (Exception e) {
          //ignore
        }
      });
    } catch (StatusException e) {
      // StatusException comes from getMethod when the bean or method is missing and yields FAILED.
      // Any other exception yields ERROR.
      logger.error(e);
      message = "FAILED";
    } catch (Exception e) {
      logger.error(e);
      message = "ERROR";
    }
    return message;
  }

  /**
   * 关闭续期线程池
   */
  @Override
  public void destroy() {
    // After this, running jobs get no more renewals, so their keys lapse within a minute unless
    // they are deleted first.
    scheduledExecutor.shutdownNow();
  }

  /**
   * 根据ScheduleJob获取执行的Method
   */
  private Method getMethod(ScheduleJob job) {
    Object target = SpringApplicationContext.getBean(job.getBeanName());
    if (target == null) {
      throw new StatusException(StatusInfo.dataNotExistError().setAnyMessage("Bean不存在"));
    }
    Method method;
    try {
      String params = job.getParams();
      if (StringUtil.isBlank(params)) {
        // getDeclaredMethod only sees methods declared on the bean's runtime class, so inherited
        // methods end up as the not-found status.
        method = target.getClass().getDeclaredMethod(job.getMethodName());
      } else {
        method = target.getClass().getDeclaredMethod(job.getMethodName(), String.class);
      }
      // only a public method of the bean can be run as a job
      if (!Modifier.isPublic(method.getModifiers())) {
        throw new NoSuchMethodException(job.getMethodName());
      }
    } catch (Exception e) {
      // Every lookup failure, the non-public case included, is reported as the same not-found
      // status.
      throw new StatusException(StatusInfo.dataNotExistError().setAnyMessage("Method不存在"));
    }
    ReflectionUtils.makeAccessible(method);
    return method;
  }

}
