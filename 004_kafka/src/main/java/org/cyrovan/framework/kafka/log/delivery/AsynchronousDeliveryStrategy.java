package org.cyrovan.framework.kafka.log.delivery;

import java.util.UUID;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.cyrovan.framework.pool.IOTaskExecutor;
import org.cyrovan.framework.util.DigestUtil;
import org.springframework.kafka.core.KafkaTemplate;

/**
 * 使用异步线程方式发送 kafka 消息
 */
public class AsynchronousDeliveryStrategy implements DeliveryStrategy {
	IOTaskExecutor pool = IOTaskExecutor.newInstance();

	/**
	 * Returns true once the task is queued, before the record is sent. The failure callback gets
	 * the event of a record whose send fails.
	 */
	public <E> boolean send(KafkaTemplate<Object, Object> producer, String topic, String keyValue, String encodedEvent, E event, FailedDeliveryCallback<E> failedDeliveryCallback) {
		if (producer == null) {
			return false;
		}
		pool.execute(() -> {
			// Each record gets a new id from a random UUID, used as both trace and span id.
			String traceId = DigestUtil.md5Hex16(UUID.randomUUID().toString());
			ProducerRecord<Object, Object> record = new ProducerRecord<>(topic, keyValue, encodedEvent);
			record.headers().add("X-B3-TraceId", traceId.getBytes());
			record.headers().add("X-B3-SpanId", traceId.getBytes());
			try {
				producer.send(record).addCallback(result -> { }, e -> failedDeliveryCallback.onFailedDelivery(event, e));
			} catch (Exception e) {
				// a send that fails at once throws here
				failedDeliveryCallback.onFailedDelivery(event, e);
			}
		});
		return true;
	}
}
