/*
 * RedisTemplate whose keys are plain strings and whose Number values are written and read as text,
 * for example 42L stored as "42".
 */
package org.cyrovan.framework.redis;

import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.GenericToStringSerializer;
import org.springframework.data.redis.serializer.RedisSerializer;

/**
 * 数值类型的RedisTemplate: String keys, numbers stored as their text
 */
public class NumberRedisTemplate extends RedisTemplate<String, Number> {

    public NumberRedisTemplate(RedisConnectionFactory connectionFactory) {
        setKeySerializer(RedisSerializer.string());
        setValueSerializer(new GenericToStringSerializer<>(Number.class));
        setConnectionFactory(connectionFactory);
        // Completes the template setup in the constructor, so an instance created with new can be
        // used at once.
        afterPropertiesSet();
    }
}
