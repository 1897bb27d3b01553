/*
 * Checks that the full-screen choice and two saved values last beyond one activity instance.
 * updateFullscreenMode applies the immersive system UI flags through ImmersiveModeTask, whose
 * result runs only once the main looper is idled, and the choice is applied again when the window
 * regains focus. A second activity built afterwards reads the same stored values.
 */
package com.brarovan.racer01;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.*;

/** Full screen and saved values: kept in prefs, so a new activity has them. */
public class SavedStateTest extends GameTestBase
{
	/**
	 * The six flags that immersive sticky mode sets on the decor view, compared as one value.
	 */
	private static final int IMMERSIVE_STICKY = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
		| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
		| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

	@Test
	public void fullscreenIsKeptAndReappliedOnFocus()
	{
		// ImmersiveModeTask's empty background part runs at once, so idle() runs its result on the UI thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		startGame();
		assertFalse(activity.getFullscreenMode());
		assertEquals(0, uiFlags(activity));
		activity.updateFullscreenMode(true);
		idle();
		assertTrue(activity.getFullscreenMode());
		assertEquals(IMMERSIVE_STICKY, uiFlags(activity));

		// Clearing the flags by hand mimics the system showing its bars; losing focus applies
		// nothing, and regaining focus applies the flags again.
		activity.getWindow().getDecorView().setSystemUiVisibility(0);
		controller.windowFocusChanged(false);
		idle();
		assertEquals(0, uiFlags(activity));
		controller.windowFocusChanged(true);
		idle();
		assertEquals(IMMERSIVE_STICKY, uiFlags(activity));

		// A new activity picks up the stored choice and applies the flags during its own start.
		CSRPlayerActivity next = Robolectric.buildActivity(CSRPlayerActivity.class).setup().get();
		idle();
		assertTrue(next.getFullscreenMode());
		assertEquals(IMMERSIVE_STICKY, uiFlags(next));

		next.updateFullscreenMode(false);
		idle();
		assertEquals(0, uiFlags(next));
	}

	@Test
	public void savedValuesOutliveTheActivity()
	{
		startGame();
		assertEquals(0, activity.getGPGSignInCount());
		assertEquals("", activity.getLastUsedGPid());
		activity.setGPGSignInCount(3);
		activity.setLastUsedGPid("g07734");
		CSRPlayerActivity next = Robolectric.buildActivity(CSRPlayerActivity.class).setup().get();
		assertEquals(3, next.getGPGSignInCount());
		assertEquals("g07734", next.getLastUsedGPid());
	}

	private static int uiFlags(CSRPlayerActivity game)
	{
		return game.getWindow().getDecorView().getSystemUiVisibility();
	}
}
