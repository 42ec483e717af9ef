package org.cyrovan.framework.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.cyrovan.framework.redis.RedisService;
import org.cyrovan.framework.util.GSONUtil;
import org.cyrovan.framework.web.holder.RequestHolder;
import org.junit.jupiter.api.Test;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.TriggerBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.SocketUtils;

/**
 * A Quartz trigger of ScheduleJobRunnable posts the job to the service listed for jobs-target,
 * here this same application, whose jobs endpoint runs the bean's method; Redis on 127.0.0.1.
 */
@SpringBootTest(classes = ScheduleJobTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT,
        properties = {"spring.redis.host=127.0.0.1", "management.endpoints.web.exposure.include=jobs"})
class ScheduleJobTest {

    @DynamicPropertySource
    static void port(DynamicPropertyRegistry registry) {
        int port = SocketUtils.findAvailableTcpPort();
        registry.add("server.address", () -> "127.0.0.1");
        registry.add("server.port", () -> port);
        registry.add("jobs-target.ribbon.listOfServers", () -> "127.0.0.1:" + port);
    }

    /** Each run: params | trace id | whether the job's sync key exists while it runs. */
    static final BlockingQueue<String> RUNS = new LinkedBlockingQueue<>();

    public static class JobTarget {
        @Autowired
        private RedisService redisService;

        public void run(String id) throws InterruptedException {
            Thread.sleep(700);
            RUNS.add(id + "|" + RequestHolder.getHeaders().get("X-B3-TraceId") + "|"
                    + redisService.hasKey("SYNC_SCHEDULE_JOB" + id));
        }

        private void hidden() {
            RUNS.add("hidden");
        }
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
        @Bean
        JobTarget jobTarget() {
            return new JobTarget();
        }
    }

    @Autowired
    private Scheduler scheduler;

    @Autowired
    private RedisService redisService;

    @Autowired
    private TestRestTemplate rest;

    private void trigger(int id, String header, String value, int repeats) throws Exception {
        ScheduleJob job = new ScheduleJob();
        job.setId(id);
        job.setServiceName("jobs-target");
        job.setBeanName("jobTarget");
        job.setMethodName("run");
        job.setParams(String.valueOf(id));
        job.setASync(false);
        JobDetail detail = JobBuilder.newJob(ScheduleJobRunnable.class).withIdentity("job" + id + System.nanoTime())
                .usingJobData("JOB_PARAM_KEY", GSONUtil.obj2Json(job)).build();
        detail.getJobDataMap().put("JOB_HEADER_KEY", new HashMap<>(Collections.singletonMap(header, value)));
        scheduler.scheduleJob(detail, TriggerBuilder.newTrigger().startNow()
                .withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInSeconds(3).withRepeatCount(repeats)).build());
    }

    private String post(String path, String json) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return rest.postForObject(path, new HttpEntity<>(json, headers), String.class);
    }

    @Test
    void aQuartzTriggerRunsTheBeanMethodOfTheTargetService() throws Exception {
        trigger(7, "X-B3-TraceId", "trace-7", 0);
        assertEquals("7|trace-7|true", RUNS.poll(20, TimeUnit.SECONDS));
        Thread.sleep(300);
        assertFalse(redisService.hasKey("SYNC_SCHEDULE_JOB7"));
        assertFalse(redisService.hasKey("job_timeout_7"));
    }

    @Test
    void eachFireOfAJobWithoutATraceIdGetsAFreshOne() throws Exception {
        trigger(11, "client-id", "tenant-9", 1);
        String first = RUNS.poll(20, TimeUnit.SECONDS);
        String second = RUNS.poll(20, TimeUnit.SECONDS);
        assertTrue(first.matches("11\\|\\w{16}\\|true"), first);
        assertTrue(second.matches("11\\|\\w{16}\\|true"), second);
        assertNotEquals(first, second);
    }

    @Test
    void triggersOfOneJobFiredTogetherSendItOnce() throws Exception {
        for (int i = 0; i < 4; i++) {
            trigger(12, "X-B3-TraceId", "trace-12", 0);
        }
        assertEquals("12|trace-12|true", RUNS.poll(20, TimeUnit.SECONDS));
        assertNull(RUNS.poll(3, TimeUnit.SECONDS));
    }

    @Test
    void jobsEndpointRefusesMissingTargetsAndLocksOnlyNonAsyncJobs() throws Exception {
        assertEquals("FAILED", post("/actuator/jobs", "{\"id\":1,\"beanName\":\"none\",\"methodName\":\"run\"}"));
        assertEquals("FAILED", post("/actuator/jobs", "{\"id\":1,\"beanName\":\"jobTarget\",\"methodName\":\"walk\"}"));
        assertEquals("FAILED", post("/job/message", "{\"id\":1,\"beanName\":\"jobTarget\",\"methodName\":\"run\"}"));
        assertEquals("FAILED", post("/actuator/jobs", "{\"id\":1,\"beanName\":\"jobTarget\",\"methodName\":\"hidden\"}"));

        assertEquals("SUCCESS", post("/actuator/jobs", "{\"id\":8,\"beanName\":\"jobTarget\",\"methodName\":\"run\",\"params\":\"8\",\"aSync\":false}"));
        assertEquals("8|null|true", RUNS.poll(10, TimeUnit.SECONDS));
        assertEquals("SUCCESS", post("/job/message", "{\"id\":9,\"beanName\":\"jobTarget\",\"methodName\":\"run\",\"params\":\"9\",\"aSync\":true}"));
        assertEquals("9|null|false", RUNS.poll(10, TimeUnit.SECONDS));

        // a run is skipped while job_timeout_<id> exists
        redisService.putLong("job_timeout_10", 1L, 60_000);
        trigger(10, "X-B3-TraceId", "trace-10", 0);
        assertNull(RUNS.poll(2, TimeUnit.SECONDS));
        redisService.delete("job_timeout_10");
        trigger(10, "X-B3-TraceId", "trace-10", 0);
        assertEquals("10|trace-10|true", RUNS.poll(10, TimeUnit.SECONDS));
    }
}
