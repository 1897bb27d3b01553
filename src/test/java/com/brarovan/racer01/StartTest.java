/*
 * Runs the game activity through its start and its destruction, checking what the start sets up
 * and what destroy undoes.
 */
package com.brarovan.racer01;

import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends GameTestBase
{
	@Test
	public void gameRunsThroughItsLifecycle()
	{
		// A legacy folder with a nested cache folder is created under the data directory's files;
		// the start must delete it together with its contents.
		File legacy = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "files/Tapjoy");
		legacy.getParentFile().mkdirs();
		assertTrue(new File(legacy, "cache").mkdirs());

		startGame();

		assertTrue(logged("CSR", "onCreate END"));
		assertTrue(CSRPlayerActivity.mIsRunning);
		assertSame(activity, UnityPlayer.currentActivity);
		assertTrue(logged("CSR", "Main OBB Filename: main.1.com.nordemex.csrracing.obb"));
		assertFalse("legacy metrics files are deleted", legacy.exists());
		assertTrue(activity.mGooglePlayAppStoreManager != null);
		// The start registers a receiver for screen-off.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
		assertSame(activity, CSRSharing.Instance().activity);

		// Destroy clears the static running flag, quits the player and drops the store manager's
		// helper, all of which is checked below.
		controller.pause().stop().destroy();

		assertFalse(CSRPlayerActivity.mIsRunning);
		assertTrue(logged("UnityPlayer", "quit"));
		assertEquals(null, activity.mGooglePlayAppStoreManager.mHelper);
	}
}
