/*
 * Thin layer over a StringRedisTemplate for string keys and values and a NumberRedisTemplate for
 * long values. It adds a server clock and a compare-and-delete. delete(key, value) runs a Lua
 * script, so the check and the delete happen as one atomic step on the server. This lets a holder
 * remove a key only while the key still holds the value it set.
 */
package org.cyrovan.framework.redis;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.connection.RedisServerCommands;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.data.redis.core.script.RedisScript;

/**
 * Redis服务
 */
public class RedisService {

    /**
     * Returns the del count (1) when the stored value equals ARGV[1], and 0 otherwise; for a
     * missing key, get gives nil, which never equals the value.
     */
    private static final RedisScript<Long> DELETE_IF_EQUAL = new DefaultRedisScript<>(
            "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) end return 0", Long.class);

    private final StringRedisTemplate stringTemplate;

    private final NumberRedisTemplate numberTemplate;

    public RedisService(StringRedisTemplate stringTemplate, NumberRedisTemplate numberTemplate) {
        this.stringTemplate = stringTemplate;
        this.numberTemplate = numberTemplate;
    }

    /**
     * Redis服务器的当前时间(毫秒), the same clock for every node
     */
    public long getCurrentTime() {
        // Reads the Redis TIME reply as milliseconds, so nodes whose local clocks drift still
        // agree on the time.
        return stringTemplate.execute((RedisCallback<Long>) RedisServerCommands::time);
    }

    public StringRedisTemplate getStringTemplate() {
        return stringTemplate;
    }

    public Boolean delete(String key) {
        return stringTemplate.delete(key);
    }

    /**
     * Deletes the key only while it holds this value
     */
    public Boolean delete(String key, String value) {
        Long deleted = stringTemplate.execute(DELETE_IF_EQUAL, Collections.singletonList(key), value);
        // A null reply counts as not deleted, so this method returns true or false and never null.
        return deleted != null && deleted > 0;
    }

    public Boolean hasKey(String key) {
        return stringTemplate.hasKey(key);
    }

    public void putLong(String key, long value, long timeoutMillis) {
        numberTemplate.opsForValue().set(key, value, timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Sets the key only if it is absent; true when this call set it
     */
    public Boolean putLongIfAbsent(String key, long value, long timeoutMillis) {
        return numberTemplate.opsForValue().setIfAbsent(key, value, timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public void putString(String key, String value, long timeout, TimeUnit unit) {
        stringTemplate.opsForValue().set(key, value, timeout, unit);
    }

    /**
     * 剩余时间(秒)
     */
    public Long getExpire(String key) {
        // Without a unit, getExpire yields seconds; Redis answers -1 for a key without an expiry
        // and -2 for a missing key.
        return stringTemplate.getExpire(key);
    }

    public Boolean expire(String key, long timeout, TimeUnit unit) {
        return stringTemplate.expire(key, timeout, unit);
    }
}
