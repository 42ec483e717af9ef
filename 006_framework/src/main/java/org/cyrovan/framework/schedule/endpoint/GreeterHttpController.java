/*
 * Accepts a plain POST at /job/message, binds the JSON body to a ScheduleJob and passes it to the
 * shared ScheduleServer. The server's status string becomes the response body. The class is marked
 * deprecated, and the actuator jobs endpoint offers the same call.
 */
package org.cyrovan.framework.schedule.endpoint;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.cyrovan.framework.schedule.ScheduleJob;
import org.cyrovan.framework.schedule.server.ScheduleServer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@Deprecated
@RestController
@Tag(name = "定时任务")
public class GreeterHttpController {

  @Autowired
  ScheduleServer scheduleServer;

  @Operation(summary = "执行定时任务", description = "执行定时任务", responses = @ApiResponse(description = "执行结果", content = @Content(mediaType = "application/json", schema = @Schema(implementation = ScheduleJob.class))))
  @PostMapping(value = "/job/message")
  public String messageForHttp(@RequestBody ScheduleJob job) {
    return scheduleServer.receive(job);
  }
}
