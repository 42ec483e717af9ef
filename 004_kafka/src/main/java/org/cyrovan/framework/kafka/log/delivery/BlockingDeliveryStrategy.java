/*
 * Builds a record from topic, key and encoded payload, adds one random trace id as both trace and
 * span header, and hands it to the template on the caller's thread. Exceptions thrown by the send
 * itself reach the caller; later failures go to the callback.
 */
package org.cyrovan.framework.kafka.log.delivery;

import ch.qos.logback.core.spi.ContextAwareBase;

import java.util.UUID;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.cyrovan.framework.util.DigestUtil;
import org.springframework.kafka.core.KafkaTemplate;

public class BlockingDeliveryStrategy extends ContextAwareBase implements DeliveryStrategy {

	private long timeout = 0L;

	public <E> boolean send(KafkaTemplate<Object, Object> producer, String topic, String keyValue, String encodedEvent, E event, FailedDeliveryCallback<E> failedDeliveryCallback) {
		if (producer == null) {
			return false;
		}
		String traceId = DigestUtil.md5Hex16(UUID.randomUUID().toString());
		ProducerRecord<Object, Object> record = new ProducerRecord<>(topic, keyValue, encodedEvent);
		record.headers().add("X-B3-TraceId", traceId.getBytes());
		record.headers().add("X-B3-SpanId", traceId.getBytes());
		// Success is ignored; a failure hands the original event, not the record, to the callback.
		producer.send(record).addCallback(result -> { }, e -> failedDeliveryCallback.onFailedDelivery(event, e));
		// True means the record was handed to the template, not that the broker acknowledged it.
		return true;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}
}
