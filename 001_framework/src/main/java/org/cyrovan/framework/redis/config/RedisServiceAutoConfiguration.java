/*
 * Registers a NumberRedisTemplate and a RedisService only when Spring Data Redis is on the
 * classpath and a RedisConnectionFactory bean exists. Because it runs after Boot's Redis
 * auto-configuration, that factory and Boot's StringRedisTemplate are already defined when the
 * conditions are checked. @ConditionalOnMissingBean on each method lets an application supply its
 * own instance instead.
 */
package org.cyrovan.framework.redis.config;

import org.cyrovan.framework.ms.config.MSApplicationConfiguration;
import org.cyrovan.framework.redis.NumberRedisTemplate;
import org.cyrovan.framework.redis.RedisService;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Registers NumberRedisTemplate and RedisService over Boot's Redis connection, before
 * MSApplicationConfiguration checks for them.
 */
@Configuration
@ConditionalOnClass(RedisTemplate.class)
@ConditionalOnBean(RedisConnectionFactory.class)
@AutoConfigureAfter(RedisAutoConfiguration.class)
@AutoConfigureBefore(MSApplicationConfiguration.class)
public class RedisServiceAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public NumberRedisTemplate numberRedisTemplate(RedisConnectionFactory connectionFactory) {
        return new NumberRedisTemplate(connectionFactory);
    }

    @Bean
    @ConditionalOnMissingBean
    public RedisService redisService(StringRedisTemplate stringTemplate, NumberRedisTemplate numberTemplate) {
        return new RedisService(stringTemplate, numberTemplate);
    }
}
