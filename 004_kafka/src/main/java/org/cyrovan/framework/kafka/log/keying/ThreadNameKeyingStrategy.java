/*
 * Keys each logging event by its thread name, so one thread's events share a partition.
 */
package org.cyrovan.framework.kafka.log.keying;

import ch.qos.logback.classic.spi.ILoggingEvent;

public class ThreadNameKeyingStrategy implements KeyingStrategy<ILoggingEvent> {

	@Override
	public String createKey(ILoggingEvent e) {
		return e.getThreadName();
	}
}
