/*
 * Contract for accepting a job request and answering with a status string.
 */
package org.cyrovan.framework.schedule.server;

import org.cyrovan.framework.schedule.ScheduleJob;

public interface ScheduleServer {

  String receive(ScheduleJob job);
}
