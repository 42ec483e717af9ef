/*
 * Runs each Quartz fire of a scheduled job on the canary executor pool rather than on the trigger
 * thread. The task reads the job as JSON from the merged job data and skips the fire if a per-job
 * Redis key already exists. It makes sure B3 trace headers are present, takes the key atomically
 * and passes the job and headers to ScheduleClientImpl.send. Whatever happens, it clears the
 * canary header state, and it deletes the key only if this run set it.
 */
package org.cyrovan.framework.schedule;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.cyrovan.framework.canary.feign.CanaryExecutorPool;
import org.cyrovan.framework.canary.feign.CanaryInfoHolder;
import org.cyrovan.framework.context.SpringApplicationContext;
import org.cyrovan.framework.logging.Logger;
import org.cyrovan.framework.redis.RedisService;
import org.cyrovan.framework.schedule.client.ScheduleClientImpl;
import org.cyrovan.framework.util.DigestUtil;
import org.cyrovan.framework.util.GSONUtil;
import org.cyrovan.framework.util.StringUtil;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * Quartz will not start this job detail again while an earlier executeInternal call for it is
 * still running.
 */
@DisallowConcurrentExecution
public class ScheduleJobRunnable extends QuartzJobBean {

    private Logger logger = Logger.newInstance(ScheduleJobRunnable.class);


    @Override
    protected void executeInternal(JobExecutionContext context) {
        // The lambda returns null on every path, and nothing reads that result.
        CanaryExecutorPool.getInstance().runAsync(() -> {
            RedisService redisService = SpringApplicationContext.getBean(RedisService.class);
            // Without a RedisService bean no lock can be taken, so the whole run is skipped.
            if (redisService == null) {
                return null;
            }
            // These are declared outside the try so that finally can see which key, if any, this
            // run owns.
            String key = null;
            Integer jobId = null;
            boolean locked = false;
            try {
                JobDataMap dataMap = context.getMergedJobDataMap();
                ScheduleJob scheduleJob = GSONUtil.json2Obj(
                        (String) dataMap.get("JOB_PARAM_KEY"), ScheduleJob.class);
                // A missing or unparsable job parameter ends the run before any key is touched.
                if (scheduleJob == null) {
                    return null;
                }
                jobId = scheduleJob.getId();
                // the redis key marks a run in progress; skip while it exists
                key = "job_timeout_" + scheduleJob.getId();
                if (redisService.hasKey(key)) {
                    return null;
                }
                Map<String, String> headers = (Map<String, String>) dataMap.get("JOB_HEADER_KEY");
                if (headers == null) {
                    headers = new HashMap<>();
                } else {
                    // A copy: the job data keeps its own map for the next fire.
                    headers = new HashMap<>(headers);
                }
                String traceId = headers.get("X-B3-TraceId");
                String spanId = headers.get("X-B3-SpanId");
                // When no trace id came in, a hash of a random UUID serves as both trace and span
                // id, so the outgoing call still carries one.
                if (StringUtil.isEmpty(traceId)) {
                    traceId = DigestUtil.md5Hex16(UUID.randomUUID().toString());
                    spanId = traceId;
                    headers.put("X-B3-TraceId", traceId);
                    headers.put("X-B3-SpanId", spanId);
                }
                // This is paired with cleanHeaders in finally, which runs on every path after this
                // point.
                CanaryInfoHolder.handle(headers, traceId, spanId);

                logger.debug("任务启动，任务ID：{}", jobId);
                // The key expires after TIMEOUT (1,800,000 ms), so a run that never reaches
                // finally blocks its job for at most 30 minutes. Of triggers that passed the check
                // above together, only the one that sets the key goes on.
                if (!Boolean.TRUE.equals(redisService.putLongIfAbsent(key, 1L, ScheduleClientImpl.TIMEOUT))) {
                    return null;
                }
                // This is set only after putLongIfAbsent succeeded, so a run that lost the race
                // never deletes the winner's key.
                locked = true;
                ScheduleClientImpl client = SpringApplicationContext.getBean(ScheduleClientImpl.class);
                if (client != null) {
                    client.send(scheduleJob, headers);
                }
            } catch (Exception e) {
                logger.error("任务执行失败，任务ID:" + jobId, e);
            } finally {
                CanaryInfoHolder.cleanHeaders();
                if (locked) {
                    // Deleting the key frees the job for its next fire at once instead of waiting
                    // for the expiry.
                    redisService.delete(key);
                }
            }
            return null;
        });
    }
}
