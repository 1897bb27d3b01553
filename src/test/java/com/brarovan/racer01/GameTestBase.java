/*
 * Base for the activity tests. startGame builds the game activity through Robolectric's full
 * launch, gives its window focus and drains the main looper. It stores the controller and activity
 * in fields for subclasses. idle drains posted work, and logged searches the log.
 */
package com.brarovan.racer01;

import android.os.Looper;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/** Starts the game activity as Android does, its window focused, and reads the app's log. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase
{
	protected ActivityController<CSRPlayerActivity> controller;
	protected CSRPlayerActivity activity;

	protected CSRPlayerActivity startGame()
	{
		// setup() runs create, start, post-create, resume and make-visible in order, before the
		// window gains focus.
		controller = Robolectric.buildActivity(CSRPlayerActivity.class).setup().windowFocusChanged(true);
		activity = controller.get();
		idle();
		return activity;
	}

	protected static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static boolean logged(String tag, String text)
	{
		// Messages that are null are skipped, and matching is by substring.
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg != null && item.msg.contains(text));
	}
}
