/*
 * Stand-in for the game engine's player (com.unity3d.player.UnityPlayer). The engine is not
 * rebuilt: this is the view the activity shows, it records the current activity, and it logs each
 * lifecycle call and each message sent to the engine so that a run shows them.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout
{
	private static final String TAG = "UnityPlayer";

	public static Activity currentActivity;

	public UnityPlayer(Activity activity)
	{
		super(activity);
		currentActivity = activity;
		Log.i(TAG, "created for " + activity.getClass().getName());
	}

	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		Log.i(TAG, "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
	}

	public boolean injectEvent(InputEvent event)
	{
		Log.d(TAG, "injectEvent " + event);
		return true;
	}

	public void configurationChanged(Configuration newConfig) { Log.i(TAG, "configurationChanged " + newConfig); }
	public void lowMemory() { Log.i(TAG, "lowMemory"); }
	public void pause() { Log.i(TAG, "pause"); }
	public void resume() { Log.i(TAG, "resume"); }
	public void start() { Log.i(TAG, "start"); }
	public void stop() { Log.i(TAG, "stop"); }
	public void quit() { Log.i(TAG, "quit"); }
	public void windowFocusChanged(boolean hasFocus) { Log.i(TAG, "windowFocusChanged " + hasFocus); }
}
