/*
 * Callback interface that receives each OrderSenderTask when it is registered.
 */
package com.app.templates;

public interface SenderRegisteredListener
{
	void onSenderRegistered(OrderSenderTask senderTask);
}
