/*
 * Tests two app pieces under Robolectric: that a Play install-referrer broadcast ends with only
 * the referrer and utm keys saved, and that the plugin keeps the activity it is handed. The
 * referrer test follows the broadcast to the service it starts, then polls the preferences,
 * because the save may land after onStartCommand returns.
 */
package org.nordemex;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import host.PlayStoreHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CampaignAndPluginTest
{
	@Test
	public void installReferrerKeysAreSaved() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
				.putExtra("referrer", "utm_source%3Dmail").putExtra("utm_source", "mail")
				.putExtra("utm_campaign", "winter").putExtra("other", "x");

		app.sendBroadcast(referrer);
		// Runs the queued broadcast delivery so any service it starts is recorded before the next
		// line reads it.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		NmgGooglePlayCampaignReceiverService service = Robolectric.buildService(NmgGooglePlayCampaignReceiverService.class, started).create().get();
		// Killed before the save, the process is started again with this intent, not a null one.
		assertEquals(Service.START_REDELIVER_INTENT, service.onStartCommand(started, 0, 1));

		SharedPreferences prefs = app.getSharedPreferences("GooglePlayCampaignPrefs", Context.MODE_PRIVATE);
		// Idles the main looper every 10 ms until the key appears or 5000 ms pass.
		PlayStoreHost.await(() -> prefs.contains("utm_campaign"), 5000);
		assertEquals("winter", prefs.getString("utm_campaign", null));
		assertEquals("mail", prefs.getString("utm_source", null));
		assertEquals("utm_source%3Dmail", prefs.getString("referrer", null));
		// Extras other than the referrer and utm fields must not be copied.
		assertTrue(!prefs.contains("other"));
	}

	@Test
	public void pluginPairsTheActivityWithoutItsNativeHook()
	{
		Activity first = Robolectric.buildActivity(Activity.class).get();
		Activity second = Robolectric.buildActivity(Activity.class).get();

		// Pairing is judged by the return value, the held activity and the callback's log line.
		assertTrue(NmgJNIPlugin.Initialise(first));
		assertSame(first, NmgJNIPlugin.GetActivity());
		assertTrue(ShadowLog.getLogsForTag("NmgJNIPlugin").stream().anyMatch(l -> l.msg.contains("onPairedActivityRegistered")));
		// A later SetActivity replaces the held activity.
		NmgJNIPlugin.SetActivity(second);
		assertSame(second, NmgJNIPlugin.GetActivity());
	}
}
