/*
 * Receives the original event and cause when a strategy's send fails.
 */
package org.cyrovan.framework.kafka.log.delivery;

public interface FailedDeliveryCallback<E> {

	void onFailedDelivery(E event, Throwable cause);

}
