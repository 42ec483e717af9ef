/*
 * Registers a CommonOperation built around the RestHighLevelClient, which the Spring context must
 * already supply, so other components can inject it.
 */
package org.cyrovan.framework.config;

import org.elasticsearch.client.RestHighLevelClient;
import org.cyrovan.framework.es.CommonOperation;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ElasticAutoConfiguration {

	/**
	 * With no type given, the condition skips this method when a CommonOperation bean, the
	 * method's return type, is already defined.
	 */
	@ConditionalOnMissingBean()
	@Bean
	public CommonOperation commonOperation(RestHighLevelClient client) {
		return new CommonOperation(client);
	}

}
