/*
 * Calls the started activity's device queries under Robolectric and compares each answer with the
 * shadowed platform. It covers build and app facts, memory reports, uptime, storage state, IDs,
 * accounts, the telephony permission, reachability, the Wi-Fi and mobile data switches, and config
 * lookups with no config asset. Many checks read a default, change a shadow and read again. The
 * second read shows the value is taken from the platform at call time, not kept from startup.
 */
package com.brarovan.racer01;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Device and app facts, network and config values. */
public class DeviceFactsTest extends GameTestBase
{
	@Test
	public void deviceAndAppFacts()
	{
		startGame();
		assertEquals(35, activity.getAPILevel());
		assertEquals("CSR Racing", activity.getApplicationName());
		assertEquals("Google", activity.getApplicationPlatform());
		assertEquals("1.0", activity.getApplicationVersion());
		assertEquals(1, activity.getApplicationVersionCode());
		assertEquals("com.nordemex.csrracing", activity.getBundleIdentifier());
		assertEquals(Build.MODEL, activity.getBuildModel());
		assertEquals(Build.MODEL, activity.getModel());
		assertEquals(Build.MANUFACTURER, activity.getManufacturer());
		assertEquals(Build.PRODUCT, activity.getProduct());
		assertEquals(Build.SERIAL, activity.getDeviceSerial());
		assertEquals(Build.VERSION.CODENAME, activity.getDeviceOSCodename());
		assertEquals(Build.VERSION.RELEASE, activity.getDeviceOSVersion());
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), activity.getExternalStorageDirectory());
		assertEquals("", activity.getLanguages(0));
		assertEquals(Locale.getDefault().toString(), activity.getLanguages(1));
		assertEquals("02:00:00:00:00:00", activity.getMacAddress());
		assertEquals("CSR Racing", activity.getStringForC("app_name"));
		assertEquals("no_such_text", activity.getStringForC("no_such_text"));
		assertTrue(activity.GetMemoryUsage() > 0);
		// Two processes are shadowed, with pids 41 and 42. Only the one named after the app's
		// package may appear in the report, with a private dirty total of 0 under Robolectric.
		ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo(activity.getPackageName(), 41, null);
		ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo("com.other", 42, null);
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(java.util.Arrays.asList(game, other));
		String memory = activity.GetAllProcessMemoryUsage();
		assertTrue(memory.startsWith("MemoryInfo.availMem "));
		assertTrue(memory.contains("** MEMINFO in pid 41 [com.nordemex.csrracing] **\npidMemoryInfo.getTotalPrivateDirty(): 0\n"));
		assertFalse(memory.contains("pid 42"));

		// Uptime counts whole seconds of the shadowed clock, so idling the main looper for 5 s
		// must raise it by exactly 5.
		int upTime = activity.getOSUpTime();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(upTime + 5, activity.getOSUpTime());

		// Robolectric's external storage starts unmounted; setting MEDIA_MOUNTED flips the answer.
		assertFalse(activity.isExternalStorageMounted());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(activity.isExternalStorageMounted());

		// With no ANDROID_ID set, the secure ID falls back to a fixed marker and the UUID is null.
		// Once the ID is set, both return it.
		assertEquals("NOSECUREANDROIDID", activity.getSecureAndroidID());
		assertNull(activity.getUUID());
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		assertEquals("9774d56d682e549c", activity.getSecureAndroidID());
		assertEquals("9774d56d682e549c", activity.getUUID());

		// With no accounts, the result is one empty string rather than an empty array. Afterwards
		// only the first added account comes back, and the one of another type is dropped.
		assertArrayEquals(new String[] { "" }, activity.getGMailAddresses());
		AccountManager accounts = AccountManager.get(activity);
		shadowOf(accounts).addAccount(new Account("racer@gmail.com", "com.google"));
		shadowOf(accounts).addAccount(new Account("racer@example.com", "com.example"));
		assertArrayEquals(new String[] { "racer@gmail.com" }, activity.getGMailAddresses());
	}

	@Test
	public void telephonyIdNeedsPhoneStatePermission()
	{
		startGame();
		// Granted, as a device grants what the manifest requests.
		assertEquals("NOTELEPHONY", activity.getTelephonyID());
		// The shadowed device id is returned as soon as it is set.
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("490154203237518");
		assertEquals("490154203237518", activity.getTelephonyID());
		// Robolectric grants every permission the app requests, so not granted is not requested.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).requestedPermissions = new String[0];
		// Once the permission is no longer requested, the call fails with an AssertionError
		// instead of returning a marker.
		assertThrows(AssertionError.class, activity::getTelephonyID);
	}

	@Test
	public void network()
	{
		startGame();
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reachability reads 0 with nothing connected, 1 with only mobile connected, and 2 once
		// Wi-Fi is connected as well.
		NetworkInfo wifi = setNetwork(connectivity, ConnectivityManager.TYPE_WIFI, "WIFI", State.DISCONNECTED);
		NetworkInfo mobile = setNetwork(connectivity, ConnectivityManager.TYPE_MOBILE, "MOBILE", State.DISCONNECTED);
		assertEquals(0, activity.getReachability());
		shadowOf(mobile).setConnectionStatus(State.CONNECTED);
		assertEquals(1, activity.getReachability());
		shadowOf(wifi).setConnectionStatus(State.CONNECTED);
		assertEquals(2, activity.getReachability());

		assertTrue(activity.isWifiEnabled());
		// Wi-Fi starts enabled in the shadow, and the setter reaches the platform, since the next
		// read changes.
		activity.setWifiEnabled(false);
		assertFalse(activity.isWifiEnabled());

		// Android 15 has getMobileDataEnabled but no setMobileDataEnabled: the setter does nothing.
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		assertFalse("the call fails without a data subscription", activity.isMobileDataEnabled());
		// A TelephonyManager is registered for the default data subscription. With data enabled on
		// it, the read turns true, and setMobileDataEnabled(false) leaves it true.
		shadowOf(telephony).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), telephony);
		shadowOf(telephony).setDataEnabled(true);
		activity.setMobileDataEnabled(false);
		assertTrue(activity.isMobileDataEnabled());
	}

	@Test
	public void configValuesWithNoneShipped()
	{
		startGame();
		// With no config asset loaded, a string lookup gives "" and an int lookup gives 0.
		assertEquals("", activity.getConfigValue('G', 'C', 'M', 'I'));
		assertEquals(0, activity.getConfigIntValue('S', 'M', 'O', 'C'));
	}

	private static NetworkInfo setNetwork(ConnectivityManager connectivity, int type, String name, State state)
	{
		// Subtype 0 and available true; the given state sets whether it is connected, and
		// setConnectionStatus changes that later on this same object.
		NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, 0, true, state);
		// Robolectric leaves the type name unset; Android names each network type.
		ReflectionHelpers.setField(info, "mTypeName", name);
		// Registered under its type, so later status changes on the returned object show through
		// to the activity's reads.
		shadowOf(connectivity).setNetworkInfo(type, info);
		return info;
	}
}
