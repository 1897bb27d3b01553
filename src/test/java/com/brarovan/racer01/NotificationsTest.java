/*
 * Drives the game's notification scheduling through the activity's _nativeNotification methods and
 * checks the results in Robolectric's shadow notification and alarm managers. Scheduling an entry
 * sets an alarm. fireAlarm takes the next alarm, pulls the service intent out of its
 * PendingIntent, and hands it to runService, which runs that service and then every service it
 * starts, so one alarm plays through to a posted notification. scheduled() reads the engine's JSON
 * back as sorted strings, so assertions don't depend on entry order. Each test starts the game
 * before scheduling and uses the activity and controller from GameTestBase.
 */
package com.brarovan.racer01;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The engine's scheduled notifications, the merged notification they fire, and notify(text). */
public class NotificationsTest extends GameTestBase
{
	private static Context app()
	{
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Shadow of the real NotificationManager, so a test can read posted notifications by id and
	 * count them.
	 */
	private static ShadowNotificationManager shown()
	{
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * Shadow of the AlarmManager; its scheduled alarms are the ones the scheduler set, and
	 * fireAlarm takes them from here.
	 */
	private static ShadowAlarmManager alarms()
	{
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	/** Runs the service an intent names as Android does (its start handled on its worker thread), then those it started. */
	private static void runService(Intent intent) throws Exception
	{
		// The class comes from the intent's component, so any service intent can be run;
		// asSubclass throws ClassCastException if the class named is not a Service.
		Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		// create followed by startCommand with flags 0 and start id 1 mirrors Android's start, and
		// get returns the live service for the next step.
		Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
		// The service handles its start on its own looper, read by reflection from mServiceLooper;
		// idling that looper runs the queued work before anything is asserted, otherwise the start
		// would still be pending.
		shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
		// The work just run may have started further services, and they are run in turn before
		// this returns.
		runStartedServices();
	}

	private static void runStartedServices() throws Exception
	{
		Intent next;
		// Drains the application's queue of started services; each runService can queue more, and
		// the loop keeps taking them until the queue is empty.
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			runService(next);
	}

	/** The alarm the manager set goes off: its PendingIntent starts the service it names. */
	private static void fireAlarm() throws Exception
	{
		// getNextScheduledAlarm removes the alarm from the shadow, so a later look at the
		// scheduled alarms sees only what the firing set again.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		// Services queued before the alarm fires are dropped, so only those the alarm's intent
		// leads to are run.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		// The PendingIntent's saved intent is the service start Android would perform when the
		// alarm goes off.
		runService(shadowOf(alarm.operation).getSavedIntent());
	}

	/** Starts the game with "Race ready" due now and fired, and the tagged "Cup starts" due in two minutes. */
	private void startWithRaceReadyFiredAndCupPending() throws Exception
	{
		startGame();
		activity._nativeNotificationAdd(0, "Race ready", "Go", 1);
		activity._nativeNotificationAddWithTag(120, "cup", "Cup starts", "Enter", 2);
		fireAlarm();
	}

	/** The engine's JSON of scheduled entries, as sorted "group:tag:body:button" items. */
	private String scheduled() throws Exception
	{
		// The schedule comes back as a JSON object whose "notifications" array holds one object
		// per entry still scheduled.
		JSONArray entries = new JSONObject(activity._nativeNotificationGetScheduleNotificationJSON()).getJSONArray("notifications");
		List<String> items = new ArrayList<>();
		for (int i = 0; i < entries.length(); i++)
		{
			JSONObject entry = entries.getJSONObject(i);
			// The fields are joined by colons, with notificationType holding the tag (empty when
			// there is none); for example, the untagged group-1 entry Race ready with button Go
			// becomes 1::Race ready:Go.
			items.add(entry.getInt("groupId") + ":" + entry.getString("notificationType") + ":" + entry.getString("bodyText") + ":" + entry.getString("buttonText"));
		}
		// Sorting removes any dependence on the order the engine lists entries; List.toString then
		// gives the bracketed, comma-separated form.
		Collections.sort(items);
		return items.toString();
	}

	@Test
	public void dueEntriesOfBothGroupsFireAsOneNotificationThatSwitchesToTheGame() throws Exception
	{
		startGame();
		// Add returns the new entry's number, counting from 0, whether or not the entry is tagged:
		// 0, 1 and 2 in the order added.
		assertEquals(0, activity._nativeNotificationAdd(0, "Race ready", "Go", 1));
		assertEquals(1, activity._nativeNotificationAddWithTag(0, "car", "Car fixed", "Drive", 2));
		// The 3600 s delay keeps Daily bonus out of the firing below, although it shares group 2
		// with Car fixed.
		assertEquals(2, activity._nativeNotificationAdd(3600, "Daily bonus", "Claim", 2));
		assertEquals("[1::Race ready:Go, 2::Daily bonus:Claim, 2:car:Car fixed:Drive]", scheduled());
		// The debug log writes each entry as Number, Fired flag, GroupID, TAGID, Message and
		// Button; the expected text is the tagged entry, number 1, not yet fired.
		assertTrue(activity._nativeNotificationGetScheduledNotificationDebugLog()
				.contains("Number:1, Fired:false GroupID:2\nTAGID:car\nMessage: Car fixed\nButton:  Drive"));

		fireAlarm();

		// Both due entries, from groups 1 and 2, appear as a single notification under id 3162
		// rather than one notification per group.
		Notification merged = shown().getNotification(3162);
		// The first text line holds the merged text; it must carry both due bodies and nothing
		// from the entry that is not yet due.
		String text = merged.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString();
		assertTrue(text, text.contains("Race ready") && text.contains("Car fixed") && !text.contains("Daily bonus"));
		// With two due entries in two groups, the info text reads (2).
		assertEquals("(2)", merged.extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
		assertEquals(1, shown().size());
		// The fired entries leave the JSON; the alarm is set again for the one still to come.
		assertEquals("[2::Daily bonus:Claim]", scheduled());
		assertEquals(1, alarms().getScheduledAlarms().size());
		// The remaining alarm lies beyond now plus 3500 s, which fits the 3600 s delay of Daily
		// bonus with a margin for the time the test has already taken.
		assertTrue(alarms().peekNextScheduledAlarm().triggerAtTime > System.currentTimeMillis() + 3500 * 1000L);

		// Cleared, so the next started activity read below comes from the content intent alone.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// startGame left the game's running flag set, so tapping the notification goes through the
		// task-switch activity.
		merged.contentIntent.send();
		idle();
		assertEquals(CSRTaskSwitchIntent.TaskSwitchActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		// With the static running flag cleared, the same content intent starts CSRPlayerActivity
		// directly.
		CSRPlayerActivity.mIsRunning = false;
		merged.contentIntent.send();
		idle();
		assertEquals(CSRPlayerActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

		// Dismissed: DeleteIntent hands the notification's id 3162 on as the group to prune.
		runService(shadowOf(merged.deleteIntent).getSavedIntent());
		// The prune request is visible only through this CSR log line.
		assertTrue(logged("CSR", "Prune group 3162"));
	}

	@Test
	public void engineUpdatesReplacesRemovesCancelsAGroupAndClearsAll() throws Exception
	{
		startGame();
		activity._nativeNotificationAdd(60, "Race ready", "Go", 1);
		activity._nativeNotificationAddWithTag(60, "car", "Car fixed", "Drive", 1);
		activity._nativeNotificationAddWithTag(120, "cup", "Cup starts", "Enter", 2);
		activity._nativeNotificationAdd(180, "Daily bonus", "Claim", 2);
		activity._nativeNotificationAdd(240, "Garage sale", "Shop", 2);

		// No tag: the entry with the same text is replaced; a tag: the entry with that tag.
		assertEquals(1, activity._nativeNotificationFindMatchUpdate(30, "Daily bonus", "Claim now", 2));
		// The tagged update matches on the tag cup, so the body changes from Cup starts to Cup
		// opens; it returns the number of entries updated, 1.
		assertEquals(1, activity._nativeNotificationFindMatchUpdateTag(30, "cup", "Cup opens", "Enter", 2));
		// Moving cup to 30 s brings the next alarm forward from the earlier 60 s entries to within
		// 30 s of now.
		assertTrue(alarms().peekNextScheduledAlarm().triggerAtTime <= System.currentTimeMillis() + 30 * 1000L);
		// Replace swaps a substring in the scheduled texts; only Cup opens contains Cup, so it
		// becomes Trophy opens and the call returns 1.
		assertEquals(1, activity._nativeNotificationFindMatchReplace("Cup", "Trophy"));
		assertEquals("[1::Race ready:Go, 1:car:Car fixed:Drive, 2::Daily bonus:Claim now, 2::Garage sale:Shop, 2:cup:Trophy opens:Enter]", scheduled());

		// Remove matches entries by their text; there is one Garage sale entry, so the call
		// returns 1.
		assertEquals(1, activity._nativeNotificationFindMatchRemove("Garage sale"));
		assertEquals(1, activity._nativeNotificationClearNotificationsWithTag("car"));
		// Cancel takes a group id and removes everything the group still holds, here Daily bonus
		// and the cup entry, so it returns 2.
		assertEquals(2, activity._nativeNotificationCancel(2));
		assertEquals("[1::Race ready:Go]", scheduled());

		// With only Race ready left, clear-all returns 1, and afterwards the schedule is empty and
		// no alarm remains.
		assertEquals(1, activity._nativeNotificationClearAllNotifications());
		assertEquals("[]", scheduled());
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void callsFromTheEngineThreadAreAnsweredByTheStartedService() throws Exception
	{
		startGame();
		// Called on the test thread, the add answers directly with entry 0.
		assertEquals(0, activity._nativeNotificationAdd(60, "Race ready", "Go", 1));
		// Dropped so that the loop below runs only the services started by the engine-thread
		// calls.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		Object[] answers = new Object[2];
		// A second thread stands for the engine thread; calls made off the test thread are
		// answered by a service they start, so this thread finishes only once the test thread has
		// run that service.
		Thread engine = new Thread(() -> {
			answers[0] = activity._nativeNotificationAddWithTag(120, "cup", "Cup starts", "Enter", 2);
			answers[1] = activity._nativeNotificationGetScheduledNotificationDebugLog();
		});
		engine.start();
		// Polls until the engine thread ends, each time running whatever services it has started
		// so far.
		while (engine.isAlive())
		{
			runStartedServices();
			Thread.sleep(1);
		}
		// The tagged add is answered with entry 1, following the entry 0 added above.
		assertEquals(1, answers[0]);
		assertTrue(((String) answers[1]).contains("TAGID:cup\nMessage: Cup starts"));
	}

	@Test
	public void savedStateOutlivesTheManagerAndFiredEntriesArePrunedAtTheNextStart() throws Exception
	{
		startWithRaceReadyFiredAndCupPending();

		// A second manager built on the application sees the state the game saved, including the
		// fired flag of Race ready, which is entry 0 in group 1.
		CSRNotificationManager manager = new CSRNotificationManager(app());
		assertTrue(manager.describeNotifications().contains("Number:0, Fired:true GroupID:1"));
		// Adding through this manager with an empty tag continues the shared numbering, giving
		// entry 2.
		assertEquals(2, manager.addNotification(180, "", "Daily bonus", "Claim", 2));

		// Destroying the activity and starting again shows what survives: the fired Race ready is
		// pruned, while the pending Cup starts and the entry added through the other manager
		// remain.
		controller.pause().stop().destroy();
		startGame();
		String log = activity._nativeNotificationGetScheduledNotificationDebugLog();
		assertFalse(log, log.contains("Race ready"));
		assertTrue(log, log.contains("Cup starts") && log.contains("Daily bonus"));
	}

	@Test
	public void clearingATagNothingHasReturnsZeroAndChangesNothing() throws Exception
	{
		startWithRaceReadyFiredAndCupPending();
		String before = activity._nativeNotificationGetScheduledNotificationDebugLog();

		// No entry carries this tag, so the call returns 0, and both the log and the shown
		// notification must stay as they were.
		assertEquals(0, activity._nativeNotificationClearNotificationsWithTag("no such tag"));

		assertEquals(before, activity._nativeNotificationGetScheduledNotificationDebugLog());
		assertNotNull(shown().getNotification(3162));
	}

	@Test
	public void afterTheShownTextIsClearedOnlyNewlyDueEntriesShow() throws Exception
	{
		startWithRaceReadyFiredAndCupPending();
		// Clearing cup, the one pending entry, is followed here by a firing whose text holds only
		// Car fixed; Race ready, which was shown before, is not carried into it.
		assertEquals(1, activity._nativeNotificationClearNotificationsWithTag("cup"));

		activity._nativeNotificationAdd(0, "Car fixed", "Drive", 1);
		fireAlarm();
		// A single due entry is read from EXTRA_TEXT, not from the text-lines extra that the
		// merged notification uses.
		assertEquals("Car fixed", shown().getNotification(3162).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void notifyPostsTheAppNamedNotificationInPlaceOfTheLast()
	{
		startGame();
		// Both calls post under id 1, so the second replaces the first and a single notification
		// remains.
		activity.notify("Your car is ready");
		activity.notify("Race starts");

		assertEquals(1, shown().size());
		Notification notification = shown().getNotification(1);
		// The title is the app's name, and the message sits in the big-text extra.
		assertEquals("CSR Racing", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Race starts", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertEquals(AppResourceIds.notification_icon, notification.getSmallIcon().getResId());
	}
}
