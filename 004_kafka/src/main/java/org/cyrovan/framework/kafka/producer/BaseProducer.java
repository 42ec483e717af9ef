/*
 * Turns a payload into a Kafka record and sends it through a shared KafkaTemplate. All public send
 * overloads funnel into the six-argument send, which picks topic and key, asks the subclass to
 * convert the payload to a string, and passes the record on to the private send. That adds caller
 * headers plus a producer host:port header computed once and cached, attaches a callback, then
 * either returns at once or waits for the result. Failures are logged and reported as false.
 */
package org.cyrovan.framework.kafka.producer;

import java.util.Map;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.cyrovan.framework.code.StatusInfo;
import org.cyrovan.framework.context.SpringApplicationContext;
import org.cyrovan.framework.exception.StatusException;
import org.cyrovan.framework.logging.Logger;
import org.cyrovan.framework.util.IPUtil;
import org.cyrovan.framework.util.ObjectUtil;
import org.cyrovan.framework.util.StringUtil;
import org.springframework.cloud.commons.util.InetUtils;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.support.SendResult;
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.util.concurrent.ListenableFutureCallback;

public abstract class BaseProducer<V> {
	public static final String HEADER_PRODUCER_HOST_PORT = "PRODUCER_HOST_PORT";

	private Logger logger = Logger.newInstance(getClass());

	private KafkaTemplate<Object, Object> kafkaTemplate;

	private String hostPort = null;

	BaseProducer(KafkaTemplate<Object, Object> template) {
		this.kafkaTemplate = template;
	}

	public boolean send(V message) {
		return send(null, null, message, false, null);
	}

	public boolean send(String key, V message) {
		return send(null, key, message, false, null);
	}

	public boolean send(String topic, String key, V message) {
		return send(topic, key, message, false, null);
	}

	public boolean sendSync(String topic, String key, V message, ListenableFutureCallback<SendResult<Object, Object>> callback) {
		return send(topic, key, message, true, callback);
	}

	public boolean send(String topic, String key, V message, boolean isSync, ListenableFutureCallback<SendResult<Object, Object>> callback) {
		return send(topic, key, message, null, isSync, callback);
	}

	public boolean send(String topic, String key, V message, Map<String, String> headers, boolean isSync, ListenableFutureCallback<SendResult<Object, Object>> callback) {
		if (message == null) {
			return false;
		}
		try {
			// Clearing bit 2 marks no topic and clearing bit 1 marks no key; for example an empty
			// topic with key "k" gives 0B11111011, which sends "k" to the template's default
			// topic.
			int flag = 0B11111111;
			if (StringUtil.isEmpty(topic)) {
				flag &= 0B11111011;
			}
			if (key == null) {
				flag &= 0B11111101;
			}
			ProducerRecord<Object, Object> record;
			switch (flag) {
				case 0B11111111:
					record = new ProducerRecord<>(topic, key, convertMessage(message));
					break;
				case 0B11111101:
					record = new ProducerRecord<>(topic, convertMessage(message));
					break;
				case 0B11111011:
					record = new ProducerRecord<>(kafkaTemplate.getDefaultTopic(), key, convertMessage(message));
					break;
				case 0B11111001:
					record = new ProducerRecord<>(kafkaTemplate.getDefaultTopic(), convertMessage(message));
					break;
				default:
					throw new StatusException(StatusInfo.notSupported());
			}
			return send(record, headers, callback, isSync);
		} catch (Exception e) {
			// Any exception here, including one from convertMessage, is logged at debug level and
			// becomes false.
			logger.debugThrowable(() -> e);
		}
		return false;
	}

	/**
	 * Subclass hook giving the record value; it must still pass the emptiness check in the private
	 * send.
	 */
	abstract String convertMessage(V message);

	private boolean send(ProducerRecord<Object, Object> record, Map<String, String> headers, ListenableFutureCallback<SendResult<Object, Object>> callback, boolean isSync) {
		try {
			// A record is dropped when no topic resolved, for example when the caller gave none
			// and the template's default topic is empty.
			if (record == null || StringUtil.isEmpty(record.topic()) || ObjectUtil.isEmpty(record.value())) {
				return false;
			}
			if (ObjectUtil.isNotEmpty(headers)) {
				headers.forEach((k, v) -> {
					record.headers().add(k, v.getBytes());
				});
			}
			try {
				// Looked up on the first send and cached; if the lookup throws, hostPort stays
				// empty and is never retried, so later records carry no host header.
				if (hostPort == null) {
					InetUtils inetUtils = SpringApplicationContext.getBean(InetUtils.class);
					hostPort = inetUtils.findFirstNonLoopbackHostInfo().getIpAddress() + ":" + IPUtil.getServerPort();
				}
			} catch (Throwable e) {
				hostPort = "";
			}
			if (StringUtil.isNotEmpty(hostPort)) {
				//加上当前服务信息
				record.headers().add(HEADER_PRODUCER_HOST_PORT, this.hostPort.getBytes());
			}

			ListenableFuture<SendResult<Object, Object>> future = kafkaTemplate.send(record);

			// Without a caller callback, successes are logged at debug level and failures are
			// printed.
			if (callback == null) {
				callback = new ListenableFutureCallback<SendResult<Object, Object>>() {
					@Override
					public void onSuccess(SendResult<Object, Object> result) {
						logger.debug("kafka topic:{} - result:{}-{}", result.getRecordMetadata().topic(), result.getRecordMetadata(), result.getProducerRecord());
					}

					@Override
					public void onFailure(Throwable ex) {
						logger.printStackTrace(ex);
					}
				};
			}
			future.addCallback(callback);

			// Asynchronous sends report true once the record is handed to the template, before any
			// acknowledgement.
			if (!isSync) {
				return true;
			}
			// get() blocks without a timeout; a failed send throws here, is caught below and
			// yields false.
			return future.get() != null;
		} catch (Exception e) {
			logger.printStackTrace(e);
		}
		return false;
	}
}
