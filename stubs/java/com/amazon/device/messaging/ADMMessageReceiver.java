/*
 * Stand-in for Amazon Device Messaging's broadcast receiver, which is not served: it hands each
 * ADM intent to the handler service named by the subclass.
 */
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver
{
	private final Class<?> handlerClass;

	public ADMMessageReceiver(Class<?> handlerClass)
	{
		this.handlerClass = handlerClass;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Intent service = new Intent(intent);
		service.setClass(context, handlerClass);
		context.startService(service);
	}
}
