package org.cyrovan.framework.kafka.log.keying;

/**
 * 输入的 Event 转换成 kafka 编码的 Key
 * @param <E>
 */
public interface KeyingStrategy<E> {

	/**
	 * May return null, as the round-robin strategy does.
	 */
	String createKey(E event);
}
