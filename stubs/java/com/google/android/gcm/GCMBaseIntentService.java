/*
 * Stand-in for the Google Cloud Messaging client library's intent service, which is not served.
 * It turns the intents of the Google services host (a registration result, or a message) into the
 * callbacks that the app's GCMIntentService overrides, and keeps the registration id where
 * push.PushRegistration reads it.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import push.PushRegistration;

public abstract class GCMBaseIntentService extends IntentService
{
	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	// The one error after which registering again may succeed.
	public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

	protected GCMBaseIntentService()
	{
		super("GCMIntentService");
	}

	/** The sender ids to register with. */
	public abstract String[] a();
	/** The host deleted messages that were pending. */
	public abstract void c();
	/** Registration failed for good. */
	public abstract void d(String error);
	/** A message arrived. */
	public abstract void e(Context context, Intent intent);
	/** Registration failed for now; it is asked for again. */
	public abstract void f(String error);
	/** Registered with this id. */
	public abstract void g(String registrationId);
	/** Unregistered. */
	public abstract void h(String registrationId);

	@Override
	public void onHandleIntent(Intent intent)
	{
		if (ACTION_REGISTRATION.equals(intent.getAction()))
		{
			String registrationId = intent.getStringExtra("registration_id");
			String unregistered = intent.getStringExtra("unregistered");
			String error = intent.getStringExtra("error");
			if (registrationId != null)
			{
				PushRegistration.store(this, registrationId);
				g(registrationId);
			}
			else if (unregistered != null)
			{
				PushRegistration.store(this, "");
				h(unregistered);
			}
			else if (ERROR_SERVICE_NOT_AVAILABLE.equals(error))
			{
				f(error);
				PushRegistration.register(this, a());
			}
			else
			{
				d(error);
			}
		}
		else if (ACTION_RECEIVE.equals(intent.getAction()))
		{
			if ("deleted_messages".equals(intent.getStringExtra("message_type")))
				c();
			else
				e(this, intent);
		}
	}
}
