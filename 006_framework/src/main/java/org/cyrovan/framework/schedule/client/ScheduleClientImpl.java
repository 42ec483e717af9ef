/*
 * Dispatches a scheduled job over HTTP to one instance of the job's service. The load balancer
 * picks an instance by service name, and the job is posted as JSON to that instance's
 * /actuator/jobs endpoint with the caller's headers. The response text is matched against SUCCESS
 * and FAILED, and each outcome only produces a log line. send neither returns a value nor throws,
 * and ScheduleJobRunnable uses TIMEOUT as its Redis lock expiry.
 */
package org.cyrovan.framework.schedule.client;

import java.nio.charset.Charset;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.cyrovan.framework.logging.Logger;
import org.cyrovan.framework.schedule.ScheduleJob;
import org.cyrovan.framework.util.GSONUtil;
import org.cyrovan.framework.util.HttpUtil;
import org.cyrovan.framework.util.StringUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.LoadBalancerClient;
import org.springframework.stereotype.Service;

@Service
public class ScheduleClientImpl implements ScheduleClient {

    /**
     * QUARTZ定时任务http请求成功
     */
    public static final String SUCCESS = "SUCCESS";
    /**
     * QUARTZ定时任务http请求失败
     */
    public static final String UNKNOWN = "ERROR";
    /**
     * QUARTZ定时任务http请求失败，方法不存在
     */
    public static final String FAILED = "FAILED";
    /**
     * QUARTZ定时任务超时半小时
     */
    public static final Long TIMEOUT = 30 * 60 * 1000L;

    private static final String HTTP_URL = "http://{0}:{1}/actuator/jobs";
    private final Logger logger = Logger.newInstance(getClass());

    @Autowired
    private LoadBalancerClient loadBalancerClient;

    @Override
    public void send(ScheduleJob scheduleJob, Map<String, String> headers) {
        ServiceInstance serviceInstance = loadBalancerClient.choose(scheduleJob.getServiceName());
        // A service with no instance available is logged as a warning, and no request is sent.
        if (serviceInstance == null) {
            logger.warn("任务执行失败,未能匹配到服务,任务ID：{}", scheduleJob.getId());
            return;
        }

        String httpUrl = StringUtil.formatContent(HTTP_URL, serviceInstance.getHost(), String.valueOf(serviceInstance.getPort()));
        MediaType mediaType = MediaType.parse("application/json");
        RequestBody requestBody = RequestBody.create(mediaType, GSONUtil.obj2Json(scheduleJob));
        try {
            // This changes the caller's map; ScheduleJobRunnable passes a copy, so the stored job
            // data stays as it was.
            headers.put("Content-Type", "application/json");

            // Headers.of rejects null names or values, and that exception is caught and logged
            // below.
            byte[] result = HttpUtil.post(httpUrl, Headers.of(headers), requestBody);
            // A null body is reported as the service not supporting the HTTP call.
            if (result == null) {
                logger.error("任务调用失败,服务不支持http调用,任务ID：{}", scheduleJob.getId());
                return;
            }
            // The body is decoded with the platform default charset and must match a constant
            // exactly, so "SUCCESS" with trailing whitespace goes to default.
            String ret = new String(result, Charset.defaultCharset());
            logger.debug("http调用,任务执行结果:{},任务id:{}", ret, scheduleJob.getId());
            switch (ret) {
                case SUCCESS:
                    logger.debug("任务调用成功,任务ID：{}",scheduleJob.getId());
                    break;
                case FAILED:
                    logger.error("任务调用失败,找不到对应的类或方法,任务ID：{}",scheduleJob.getId());
                    break;
                // UNKNOWN ("ERROR") has no case of its own; it falls here with any other text.
                default:
                    logger.error("任务调用失败,请查看日志获取详情,任务ID：{}", scheduleJob.getId());
            }
            return;
        } catch (Exception e) {
            logger.error("任务调用失败,任务ID：{}", scheduleJob.getId());
            logger.error(e);
        }
    }

}
