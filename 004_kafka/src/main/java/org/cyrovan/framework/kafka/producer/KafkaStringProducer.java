/*
 * Producer whose record value is the given string unchanged, sent under the BaseProducer topic and
 * key rules.
 */
package org.cyrovan.framework.kafka.producer;

import org.springframework.kafka.core.KafkaTemplate;

/**
 * 继承此类，实现自己的业务
 */
public class KafkaStringProducer extends BaseProducer<String> {

	public KafkaStringProducer(KafkaTemplate<Object, Object> template) {
		super(template);
	}

	@Override
	String convertMessage(String message) {
		return message;
	}
}
