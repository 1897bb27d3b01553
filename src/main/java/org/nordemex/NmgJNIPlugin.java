package org.nordemex;

import android.app.Activity;
import android.util.Log;

public class NmgJNIPlugin
{
	private static final String TAG = "NmgJNIPlugin";


	public static Activity GetActivity()
	{
		return s_pairedActivity;
	}

	/**
	 * Passes the activity to the plugin to allow callbacks to be received
	 * @param pairedActivity			The activity to be registered for this plugin
	 * @return							Always true
	 */
	public static boolean Initialise(Activity pairedActivity)
	{
		Log.i(TAG, "Initialise");

		// The activity is stored before native code is told, so GetActivity already returns it
		// during that callback.
		s_pairedActivity = pairedActivity;

		try
		{
			ClassLoader classLoader = s_pairedActivity.getClassLoader();
			onPairedActivityRegistered(s_pairedActivity, classLoader);
		}
		catch (UnsatisfiedLinkError e)
		{
			Log.w(TAG, "Native implementation of 'onPairedActivityRegistered' not found.", e);
		}

		return true;
	}

	/**
	 * Unlike Initialise, this replaces the activity without notifying native code.
	 */
	public static void SetActivity(Activity pairedActivity)
	{
		s_pairedActivity = pairedActivity;
	}

	// native functions

	static
	{
		// An absent native library is ignored so the class still loads; later native calls will
		// throw instead.
		try
		{
			onNativeInit(NmgJNIPlugin.class);
		}
		catch (UnsatisfiedLinkError e) {}
	}
	private static native void onNativeInit(Class javaClass);
	private static native void onPairedActivityRegistered(Activity activity, ClassLoader loader);

	// private data

	private static Activity s_pairedActivity = null;
}
