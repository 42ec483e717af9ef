/*
 * Registers the scheduling pieces as Spring beans: the server that runs jobs, plus the actuator
 * jobs endpoint and the plain HTTP controller, which both forward to that server. It also imports
 * the client class and enables configuration properties binding.
 */
package org.cyrovan.framework.schedule.config;

import org.cyrovan.framework.schedule.client.ScheduleClientImpl;
import org.cyrovan.framework.schedule.endpoint.GreeterHttpController;
import org.cyrovan.framework.schedule.endpoint.ScheduleJobsEndpoint;
import org.cyrovan.framework.schedule.server.ScheduleServerImpl;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@EnableConfigurationProperties
@Import({
    ScheduleClientImpl.class

})
public class ServerAutoConfiguration {

  // One shared instance, which both endpoint beans autowire through the ScheduleServer interface.
  @Bean
  public ScheduleServerImpl scheduleServerImpl() {
    return new ScheduleServerImpl();
  }

  @Bean
  public ScheduleJobsEndpoint scheduleEndpoint() {
    return new ScheduleJobsEndpoint();
  }

  @Bean
  public GreeterHttpController greeterHttpController() {
    return new GreeterHttpController();
  }

}
