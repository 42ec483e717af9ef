/*
 * Contract for dispatching a scheduled job with request headers to its service.
 */
package org.cyrovan.framework.schedule.client;

import java.util.Map;

import org.cyrovan.framework.schedule.ScheduleJob;

public interface ScheduleClient {

    void send(ScheduleJob job, Map<String, String> headers);
}
