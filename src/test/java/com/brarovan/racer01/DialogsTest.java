/*
 * Checks the activity's dialogs and store link. These are a one-button alert titled with the app
 * name, a non-cancelable yes/no prompt whose answer the native side reads through
 * nativePromptResult, and the rate action that opens the store page. The dialogs appear and close
 * through work on the main looper, so each step idles it before looking.
 */
package com.brarovan.racer01;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The alert, the yes/no prompt and the store page. */
public class DialogsTest extends GameTestBase
{
	@Test
	public void alertShowsTheText()
	{
		startGame();
		activity.alert("Race lost");
		idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("CSR Racing", shadowOf(dialog).getTitle().toString());
		assertEquals("Race lost", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void promptAnswersOnce()
	{
		startGame();
		// The prompt result is static and outlives each activity, so it is reset before use.
		CSRPlayerActivity.mPromptResult = 0;
		// Positive reads 1 and negative reads -1. The next read returns 0 each time, so an answer
		// is delivered only once.
		assertEquals(1, answer(DialogInterface.BUTTON_POSITIVE));
		assertEquals(0, activity.nativePromptResult());
		assertEquals(-1, answer(DialogInterface.BUTTON_NEGATIVE));
		assertEquals(0, activity.nativePromptResult());
	}

	private int answer(int button)
	{
		activity.nativePromptIfShould("Sure", "Later", "Rate the game?", "Enjoying it?");
		idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Enjoying it?", shadowOf(dialog).getTitle().toString());
		assertEquals("Rate the game?", shadowOf(dialog).getMessage().toString());
		assertEquals("Sure", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// The dialog is not cancelable, so the only way out is one of the two buttons.
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals("no answer yet", 0, activity.nativePromptResult());
		dialog.getButton(button).performClick();
		idle();
		assertFalse(dialog.isShowing());
		return activity.nativePromptResult();
	}

	@Test
	public void rateAppOpensTheStorePage()
	{
		startGame();
		CSRPlayerActivity.mPromptResult = 0;
		// A successful open leaves the result at 0. Only a failure to find an app for the intent
		// sets -1.
		activity.nativeTriggerRateAppPage();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("market://details?id=com.nordemex.csrracing"), started.getData());
		// The flags must be exactly no-history and new-document, nothing more.
		assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT, started.getFlags());
		assertEquals(0, activity.nativePromptResult());

		// With no store app to open, the game reads -1.
		shadowOf(activity.getApplication()).checkActivities(true);
		activity.nativeTriggerRateAppPage();
		assertEquals(-1, activity.nativePromptResult());
	}
}
