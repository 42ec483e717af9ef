/*
 * Envelope pairing a payload with a random UUID id stripped of dashes, rendered as JSON by
 * toString.
 */
package org.cyrovan.framework.kafka.message;

import java.util.UUID;

import org.cyrovan.framework.util.GSONUtil;

/**
 * 通用的消息封装
 */
public class UniqueMessage<V> {

	public String uniqueId = UUID.randomUUID().toString().replaceAll("-", "");

	public V data;

	public UniqueMessage() {

	}

	public UniqueMessage(V data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return GSONUtil.obj2Json(this);
	}
}
