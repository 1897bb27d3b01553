package com.brarovan.racer01;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;
import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Below API 33 onStart explains and asks for storage; the answer comes back with request code 124. */
public class PermissionTest extends GameTestBase
{
	private static final String[] STORAGE = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
	private final int sdk = Build.VERSION.SDK_INT;

	/** The device of these tests runs API 32, where onStart asks for storage. */
	private void startOnApi32()
	{
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
		startGame();
	}

	/** Back to API 35; the list onStart asks for lives on in a static. */
	@After
	public void restore()
	{
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		ReflectionHelpers.setStaticField(CSRPlayerActivity.class, "requiredPermissions", new ArrayList<String>());
	}

	/** OK on the explanation asks Android for storage with request code 124. */
	private void explainAndAsk()
	{
		AlertDialog explain = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("To play, the game needs access to:\nyour storage, where it keeps the downloaded game data.",
				shadowOf(explain).getMessage());
		explain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(CSRPlayerActivity.REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS, request.requestCode);
		assertArrayEquals(STORAGE, request.requestedPermissions);
	}

	/** A refusal explains again, and its OK opens the app's settings and ends the game. */
	@Test
	public void refusedStorageLeadsToTheAppSettings()
	{
		startOnApi32();
		explainAndAsk();

		activity.onRequestPermissionsResult(CSRPlayerActivity.REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS, STORAGE, new int[] { PackageManager.PERMISSION_DENIED });
		AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The game can't run without access to:\nyour storage, where it keeps the downloaded game data.",
				shadowOf(denied).getMessage());
		denied.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:com.nordemex.csrracing", settings.getDataString());
		assertTrue(activity.isFinishing());
	}

	/** Granted: a relaunch alarm 2 s ahead, then the process exits (stopped here by a SecurityManager). */
	@Test
	public void grantedStorageRelaunchesTheGame()
	{
		startOnApi32();
		explainAndAsk();

		long now = System.currentTimeMillis();
		System.setSecurityManager(new SecurityManager()
		{
			@Override public void checkPermission(Permission perm) { }
			@Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
		});
		try
		{
			assertEquals("exit 0", assertThrows(SecurityException.class, () ->
					activity.onRequestPermissionsResult(CSRPlayerActivity.REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS, STORAGE, new int[] { PackageManager.PERMISSION_GRANTED })).getMessage());
		}
		finally
		{
			System.setSecurityManager(null);
		}

		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.type);
		assertTrue(alarm.triggerAtTime >= now + 2000 && alarm.triggerAtTime < now + 4000);
		assertEquals(CSRPlayerActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	/** Cancel on the explanation ends the game without asking; with storage granted nothing is explained. */
	@Test
	public void cancelFinishesAndGrantedAsksNothing()
	{
		startOnApi32();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getLastRequestedPermission());

		ShadowAlertDialog.reset();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		startGame();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(activity.isFinishing());
	}
}
