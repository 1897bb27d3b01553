/*
 * Checks the mail path. ConvertHtmlToSpanned drops tags and decodes entities. CanSendEmail and
 * SendEmail depend on whether some activity handles a mailto view intent. A failed send shows an
 * alert instead of starting anything, and a successful one sends subject and body as query values
 * of a mailto URI.
 */
package com.brarovan.racer01;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** E-mail through the device's mail app, the HTML body turned to text. */
public class EmailTest extends GameTestBase
{
	@Test
	public void emailGoesToAMailAppOrAlerts()
	{
		startGame();
		// Android throws ActivityNotFoundException when no app takes the intent; Robolectric only once told to check.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertEquals("Fast & furious", activity.ConvertHtmlToSpanned("<b>Fast</b> &amp; <i>furious</i>"));

		assertFalse(activity.CanSendEmail());
		// With no mail app, the send returns false and starts nothing. The alert appears only
		// after the main looper idles.
		assertFalse(activity.SendEmail("<b>Race</b> now", "Hi"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		idle();
		assertEquals("No email client found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
		ShadowPackageManager packages = shadowOf(activity.getPackageManager());
		// Registers an activity with a VIEW and DEFAULT filter for the mailto scheme, the shape
		// the mail intent must match to resolve.
		packages.addActivityIfNotPresent(mail);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("mailto");
		packages.addIntentFilterForActivity(mail, filter);

		assertTrue(activity.CanSendEmail());
		// Both fields contain "&" or "#". Reading them back unchanged shows each value was
		// percent-encoded, so those characters neither split the query nor start a fragment.
		assertTrue(activity.SendEmail("<b>Fish</b> &amp; chips, table #5", "Q&A"));
		// Read as RFC 6068 reads it: split the encoded query, then decode each value once.
		StringBuilder read = new StringBuilder();
		for (String field : shadowOf(activity).getNextStartedActivity().getData().getEncodedQuery().split("&"))
		{
			String[] pair = field.split("=", 2);
			read.append('[').append(pair[0]).append('=').append(Uri.decode(pair[1])).append(']');
		}
		assertEquals("[subject=Q&A][body=Fish & chips, table #5]", read.toString());
	}
}
