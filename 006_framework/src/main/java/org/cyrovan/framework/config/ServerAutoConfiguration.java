/*
 * Puts the scheduling pieces into the Spring context: the client class comes in through @Import,
 * and the server and jobs endpoint come from the bean methods below.
 */
package org.cyrovan.framework.config;

import org.cyrovan.framework.schedule.client.ScheduleClientImpl;
import org.cyrovan.framework.schedule.endpoint.ScheduleJobsEndpoint;
import org.cyrovan.framework.schedule.server.ScheduleServerImpl;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@EnableConfigurationProperties
@Import({ScheduleClientImpl.class})
public class ServerAutoConfiguration {

    @Bean
    public ScheduleServerImpl scheduleServerImpl() {
        return new ScheduleServerImpl();
    }

    @Bean
    public ScheduleJobsEndpoint scheduleEndpoint() {
        return new ScheduleJobsEndpoint();
    }

}
