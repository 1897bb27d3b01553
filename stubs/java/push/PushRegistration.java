/*
 * Stand-in for the Google push registrar, which is not served. It asks the Google services host
 * (package com.google.android.gsf) to register or unregister the app, keeps the registration id,
 * and holds the receiver that hands the host's answers and messages to the app's
 * GCMIntentService.
 */
package push;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

public final class PushRegistration
{
	public static final String GSF_PACKAGE = "com.google.android.gsf";
	public static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
	public static final String ACTION_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";
	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String PREFS = "push.PushRegistration";
	private static final String REGISTRATION_ID = "registrationId";

	/** Registered on the application context by register and unregister; cleanup removes it. */
	public static BroadcastReceiver receiver;

	/** Hands the host's answers and messages to the app's GCMIntentService. */
	public static class Receiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The manifest's receiver hands a broadcast on only while none is registered at run time.
			if (receiver != null && receiver != this)
				return;
			Intent service = new Intent(intent);
			service.setClassName(context, context.getPackageName() + ".GCMIntentService");
			context.startService(service);
		}
	}

	/** Throws UnsupportedOperationException when the Google services host is not installed. */
	public static void checkDevice(Context context)
	{
		try
		{
			context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
		}
	}

	/** The stored registration id, or "" when the app is not registered. */
	public static String getRegistrationId(Context context)
	{
		return prefs(context).getString(REGISTRATION_ID, "");
	}

	/** Forgets the stored registration id. */
	public static void reset(Context context)
	{
		store(context, "");
	}

	public static void store(Context context, String registrationId)
	{
		prefs(context).edit().putString(REGISTRATION_ID, registrationId).commit();
	}

	public static void register(Context context, String[] senderIds)
	{
		Intent intent = request(context, ACTION_REGISTER);
		intent.putExtra("sender", TextUtils.join(",", senderIds));
		context.startService(intent);
	}

	public static void unregister(Context context)
	{
		context.startService(request(context, ACTION_UNREGISTER));
	}

	private static Intent request(Context context, String action)
	{
		registerReceiver(context.getApplicationContext());
		Intent intent = new Intent(action);
		intent.setPackage(GSF_PACKAGE);
		// Tells the host which app asks.
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		return intent;
	}

	private static synchronized void registerReceiver(Context context)
	{
		if (receiver != null)
			return;
		receiver = new Receiver();
		IntentFilter filter = new IntentFilter(ACTION_REGISTRATION);
		filter.addAction(ACTION_RECEIVE);
		filter.addCategory(context.getPackageName());
		String permission = "com.google.android.c2dm.permission.SEND";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			context.registerReceiver(receiver, filter, permission, null, Context.RECEIVER_EXPORTED);
		else
			context.registerReceiver(receiver, filter, permission, null);
	}

	private static SharedPreferences prefs(Context context)
	{
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
