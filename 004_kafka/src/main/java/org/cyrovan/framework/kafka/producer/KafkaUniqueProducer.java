/*
 * Wraps each payload in a new UniqueMessage and sends its JSON, so repeated sends carry distinct
 * ids.
 */
package org.cyrovan.framework.kafka.producer;

import org.cyrovan.framework.kafka.message.UniqueMessage;
import org.springframework.kafka.core.KafkaTemplate;

public class KafkaUniqueProducer<V> extends BaseProducer<V> {

	public KafkaUniqueProducer(KafkaTemplate<Object, Object> template) {
		super(template);
	}

	@Override
	String convertMessage(V message) {
		return new UniqueMessage<>(message).toString();
	}
}
