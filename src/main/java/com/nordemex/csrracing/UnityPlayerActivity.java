/*
 * Hosts a UnityPlayer view as the whole window and forwards lifecycle, configuration, memory and
 * input events to it. The player is created in onCreate, so every other override assumes onCreate
 * has already run.
 */
package com.nordemex.csrracing;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity extends Activity {
	public UnityPlayer player;

	@Override public final boolean dispatchKeyEvent(KeyEvent event)
	{
		// Multi-key events, which carry repeated keys or character strings, skip normal dispatch
		// and go straight to the player.
		if(event.getAction() == KeyEvent.ACTION_MULTIPLE) return player.injectEvent(event);
		return super.dispatchKeyEvent(event);
	}

	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		player.configurationChanged(newConfig);
	}

	// Setup activity layout
	@Override public void onCreate(Bundle savedInstanceState)
	{
		// The title feature must be requested before any content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		player = new UnityPlayer(this);
		setContentView(player);
		player.requestFocus();
	}

    /**
     * The player quits before the activity's own teardown.
     */
    @Override public void onDestroy() {player.quit(); super.onDestroy();}
	@Override public final boolean onGenericMotionEvent(MotionEvent event) {return player.injectEvent(event);}
	@Override public final boolean onKeyDown(int keyCode, KeyEvent event) {return player.injectEvent(event);}
	@Override public final boolean onKeyUp(int keyCode, KeyEvent event) {return player.injectEvent(event);}
	@Override public void onLowMemory() {super.onLowMemory(); player.lowMemory();}
	/**
	 * Only the stored intent is replaced, so a later getIntent returns the newest one.
	 */
	@Override public void onNewIntent(Intent intent) { setIntent(intent); }
	@Override public void onPause() {super.onPause(); player.pause();}
	@Override public void onResume() {super.onResume(); player.resume();}
	@Override public void onStart() {super.onStart(); player.start();}
	@Override public void onStop() {super.onStop(); player.stop();}
	@Override public final boolean onTouchEvent(MotionEvent event) {return player.injectEvent(event);}

	@Override public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// Only the critical trim level is passed on, as a low-memory signal.
		if(level == TRIM_MEMORY_RUNNING_CRITICAL) player.lowMemory();
	}

	@Override public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		player.windowFocusChanged(hasFocus);
	}
}
