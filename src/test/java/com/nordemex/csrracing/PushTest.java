/*
 * Tests push registration and push messages over two routes, Google's cloud messaging and Amazon
 * device messaging. For the Google route the test installs the services framework package and
 * grants the send permission, then sends broadcasts addressed to the app's package. Those
 * broadcasts are handed on as starts of GCMIntentService, which handOn runs by hand. The ADM
 * handlers are built directly and fed intents. Tokens end up in the activity's device token, and
 * messages become notifications under id 0.
 */
package com.nordemex.csrracing;

import android.app.AppComponentFactory;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.brarovan.racer01.CSRAndroidDeviceMessagingHandler;
import com.brarovan.racer01.CSRPlayerActivity;
import com.brarovan.racer01.GameTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import push.PushRegistration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends GameTestBase
{
	private final Application app = RuntimeEnvironment.getApplication();

	private Intent fromHost(String action)
	{
		// Both the category and the package are set to the app's package, so the app's receiver
		// matches these broadcasts.
		return new Intent(action).addCategory(app.getPackageName()).setPackage(app.getPackageName());
	}

	private Notification shown(int id)
	{
		return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(id);
	}

	/** Runs GCMIntentService on each intent handed to it, and counts them. */
	private int handOn()
	{
		// Idling first lets pending broadcasts reach the receiver and queue their service starts.
		idle();
		List<Intent> handed = new ArrayList<>();
		// All starts are collected before any of them runs, so starts made while handling, such as
		// a new register request, stay queued for the test to read.
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; )
			handed.add(next);
		for (Intent next : handed)
			Robolectric.buildIntentService(GCMIntentService.class, next).create().get().onHandleIntent(next);
		return handed.size();
	}

	@Test
	public void googlePushRegistersAndTurnsMessagesIntoNotifications()
	{
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = PushRegistration.GSF_PACKAGE;
		shadowOf(app.getPackageManager()).installPackage(gsf);
		shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
		// A new process: no receiver left from an earlier test's application.
		PushRegistration.receiver = null;

		startGame();

		// A new app version unregisters, then registers with the configured sender id (none shipped).
		Intent unregister = shadowOf(app).getNextStartedService();
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals(PushRegistration.ACTION_UNREGISTER, unregister.getAction());
		assertEquals(PushRegistration.ACTION_REGISTER, register.getAction());
		assertEquals(PushRegistration.GSF_PACKAGE, register.getPackage());
		assertEquals("", register.getStringExtra("sender"));

		app.sendBroadcast(fromHost(PushRegistration.ACTION_REGISTRATION).putExtra("error", "ACCOUNT_MISSING"));
		app.sendBroadcast(fromHost(PushRegistration.ACTION_REGISTRATION).putExtra("registration_id", "token-1"));
		app.sendBroadcast(fromHost(PushRegistration.ACTION_RECEIVE).putExtra("CSR", "Your car is ready"));
		app.sendBroadcast(fromHost(PushRegistration.ACTION_RECEIVE).putExtra("CSR", "A rival beat your time"));
		assertEquals("each broadcast reaches GCMIntentService once", 4, handOn());
		app.sendBroadcast(fromHost(PushRegistration.ACTION_REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE"));
		// SERVICE_NOT_AVAILABLE is answered with a fresh register request and nothing else is
		// queued.
		assertEquals(1, handOn());
		assertEquals(PushRegistration.ACTION_REGISTER, shadowOf(app).getNextStartedService().getAction());
		assertNull(shadowOf(app).getNextStartedService());

		assertTrue(logged("CSR", "Received error: ACCOUNT_MISSING"));
		assertEquals("token-1", activity._nativeNotificationGetDeviceToken());
		assertEquals("token-1", PushRegistration.getRegistrationId(app));
		// Both messages post under id 0, so the later one replaces the earlier.
		assertEquals("A rival beat your time", shown(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("CSR Racing", shown(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	@Test
	public void withoutGoogleServicesTheStartGoesOn()
	{
		startGame();

		assertTrue(logged("CSR", "Device does not have package com.google.android.gsf"));
		assertEquals(PushRegistration.ACTION_UNREGISTER, shadowOf(app).getNextStartedService().getAction());
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(logged("CSR", "onCreate END"));
	}

	@Test
	public void amazonPushRegistersAndTurnsMessagesIntoNotifications()
	{
		ADMIntentService handler = Robolectric.buildIntentService(ADMIntentService.class).create().get();

		handler.onHandleIntent(new Intent("com.amazon.device.messaging.intent.REGISTRATION").putExtra("registration_id", "adm-1"));
		// The ADM token lands in the same static field that the Google route fills.
		assertEquals("adm-1", CSRPlayerActivity.mDeviceToken);

		handler.onHandleIntent(new Intent("com.amazon.device.messaging.intent.RECEIVE").putExtra("CSR", "First"));
		handler.onHandleIntent(new Intent("com.amazon.device.messaging.intent.RECEIVE").putExtra("CSR", "Second"));
		assertEquals("Second", shown(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// An error registration leaves the stored token unchanged.
		handler.onHandleIntent(new Intent("com.amazon.device.messaging.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		assertEquals("adm-1", CSRPlayerActivity.mDeviceToken);
		assertTrue(shadowOf(shown(0).contentIntent).isImmutable());
	}

	/** Android creates the other ADM handler by its class name, as it creates every service. */
	@Test
	public void theOtherAmazonHandlerIsCreatedByNameAndKeepsTheToken() throws Exception
	{
		// AppComponentFactory builds the handler from its class name with a null intent, as
		// Android does for a declared service, and the cast checks that it is an ADM handler.
		ADMMessageHandlerBase handler = (ADMMessageHandlerBase) new AppComponentFactory()
				.instantiateService(getClass().getClassLoader(), CSRAndroidDeviceMessagingHandler.class.getName(), null);

		handler.onHandleIntent(new Intent("com.amazon.device.messaging.intent.REGISTRATION").putExtra("registration_id", "adm-2"));
		assertEquals("adm-2", CSRPlayerActivity.mDeviceToken);
	}
}
