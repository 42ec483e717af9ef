/*
 * Always yields a null key, leaving partition choice to the producer's partitioner.
 */
package org.cyrovan.framework.kafka.log.keying;

public class RoundRobinKeyingStrategy implements KeyingStrategy<Object> {

	@Override
	public String createKey(Object e) {
		return null;
	}
}
