/*
 * Contract for putting an encoded event on a topic, routing send failures to a callback.
 */
package org.cyrovan.framework.kafka.log.delivery;

import org.springframework.kafka.core.KafkaTemplate;

public interface DeliveryStrategy {

	public abstract <E> boolean send(KafkaTemplate<Object, Object> producer, String topic, String key, String payload, E event, FailedDeliveryCallback<E> failedDeliveryCallback);

}
