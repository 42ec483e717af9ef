package org.cyrovan.framework.kafka.log.encoding;

/**
 * 消息编码解析
 * @param <E>
 */
public interface KafkaMessageEncoder<E> {
    /**
     * Turns an event into the string payload of a Kafka record.
     */
    String doEncode(E event);
}
