/*
 * Adds a POST handler under the actuator endpoint with id jobs. It binds the body to a ScheduleJob
 * and returns the server's status string as the response body.
 */
package org.cyrovan.framework.schedule.endpoint;

import org.cyrovan.framework.schedule.ScheduleJob;
import org.cyrovan.framework.schedule.server.ScheduleServer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.endpoint.web.annotation.ControllerEndpoint;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

@ControllerEndpoint(id = "jobs")
public class ScheduleJobsEndpoint {

  @Autowired
  ScheduleServer scheduleServer;

  @PostMapping
  @ResponseBody
  public String jobs(@RequestBody ScheduleJob job) {
    return scheduleServer.receive(job);
  }
}
