/*
 * Stand-in for Amazon Device Messaging's message handler base, which is not served. It turns the
 * ADM host's intents (a registration result, or a message) into the callbacks that the app's
 * handler overrides.
 */
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService
{
	public static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
	public static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";

	protected ADMMessageHandlerBase(String name)
	{
		super(name);
	}

	protected abstract void onMessage(Intent intent);
	protected abstract void onRegistered(String registrationId);
	protected abstract void onRegistrationError(String error);
	protected abstract void onUnregistered(String registrationId);

	@Override
	public void onHandleIntent(Intent intent)
	{
		if (ACTION_REGISTRATION.equals(intent.getAction()))
		{
			String error = intent.getStringExtra("error");
			String unregistered = intent.getStringExtra("unregistered");
			if (error != null)
				onRegistrationError(error);
			else if (unregistered != null)
				onUnregistered(unregistered);
			else
				onRegistered(intent.getStringExtra("registration_id"));
		}
		else if (ACTION_RECEIVE.equals(intent.getAction()))
		{
			onMessage(intent);
		}
	}
}
