/*
 * Turns each logging event into bytes by formatting it with the configured Layout, with no header
 * or footer bytes.
 */
package org.cyrovan.framework.logstash.logging;

import ch.qos.logback.core.Layout;
import ch.qos.logback.core.encoder.EncoderBase;

/**
 * 使用Layout将日志事件编码为字节
 *
 * @param <E> event type
 */
public class LogstashEncoder<E> extends EncoderBase<E> {
	
	private Layout<E> layout;
	
	public LogstashEncoder() {}
	
	public LogstashEncoder(Layout<E> layout) {
		this.layout = layout;
	}

	@Override
	public byte[] headerBytes() {
		// Empty header and footer leave the output with only the encoded events.
		return new byte[]{};
	}

	@Override
	public byte[] encode(E event) {
		// Needs a layout from the constructor or setLayout first, and String.getBytes uses the
		// platform default charset.
		return layout.doLayout(event).getBytes();
	}

	@Override
	public byte[] footerBytes() {
		return new byte[]{};
	}
	
	public Layout<E> getLayout() {
		return layout;
	}
	
	public void setLayout(Layout<E> layout) {
		this.layout = layout;
	}

}
