/*
 * Registers two producer beans that share the context's KafkaTemplate: one sends strings as given,
 * the other wraps each payload in an id-bearing JSON envelope. Both apply only when KafkaTemplate
 * is on the classpath.
 */
package org.cyrovan.framework.kafka.config;

import org.cyrovan.framework.kafka.producer.KafkaStringProducer;
import org.cyrovan.framework.kafka.producer.KafkaUniqueProducer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.core.KafkaTemplate;

@Configuration
@ConditionalOnClass(value = KafkaTemplate.class)
public class KafkaAutoConfiguration {

	@Bean
	@Autowired
	public KafkaStringProducer stringProducer(KafkaTemplate<Object, Object> template) {
		return new KafkaStringProducer(template);
	}

	@Bean
	@Autowired
	public KafkaUniqueProducer<Object> uniqueProducer(KafkaTemplate<Object, Object> template) {
		return new KafkaUniqueProducer<>(template);
	}

}
