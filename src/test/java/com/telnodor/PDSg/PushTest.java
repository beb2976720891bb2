package com.telnodor.PDSg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Push messages and registrations reaching GCMIntentService, and the local alarm reaching AlarmReceiver. */
@RunWith(RobolectricTestRunner.class)
public class PushTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
	private final ShadowNotificationManager notes = Shadows.shadowOf(nm);

	/** Delivers the intent to a new GCMIntentService as the system does: onStartCommand, handled on its worker thread. */
	private void push(String action, String... extras) throws Exception
	{
		// extras come as key, value pairs in order; push("RECEIVE", "title", "Gold arrived") sends
		// com.google.android.c2dm.intent.RECEIVE with the extra title = Gold arrived.
		Intent intent = new Intent("com.google.android.c2dm.intent." + action);
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra(extras[i], extras[i + 1]);
		// The intent is handled off the main thread, so callers wait for its effect rather than
		// asserting at once.
		Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void messageIsNotificationUnlessGameInFront() throws Exception
	{
		// the game has run and been closed: no AppActivity
		ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class).setup();
		// Destroying leaves no AppActivity, so the message is expected as a notification.
		game.pause().stop().destroy();
		push("RECEIVE", "header", "Event", "title", "Gold arrived", "pw_badges", "3", "noti_code", "7");
		TestSupport.waitUntil(() -> notes.size() == 1);
		Notification n = notes.getAllNotifications().get(0);
		assertEquals("Event", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Gold arrived", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// header is expected as the title, title as the text, and pw_badges "3" as the number.
		assertEquals(3, n.number);

		nm.cancelAll();
		game = Robolectric.buildActivity(AppActivity.class).setup();
		push("RECEIVE", "title", "Gold arrived", "noti_code", "7");
		TestSupport.waitUntil(() -> TestSupport.gameCalls().contains("CallNative_AppEvent(3010, 7, Gold arrived)"));
		// With AppActivity resumed, the message goes to the game and no notification is posted.
		assertEquals(0, notes.size());

		game.pause();
		push("RECEIVE", "title", "Gold arrived");
		TestSupport.waitUntil(() -> notes.size() == 1);
		// With the game paused the message becomes a notification again, and with no header its
		// title is expected to be the app's name.
		assertEquals(app.getString(R.string.app_name), notes.getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		game.stop().destroy();
	}

	@Test
	public void registrationReachesGame() throws Exception
	{
		ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class).setup();
		push("REGISTRATION", "registration_id", "reg-1");
		TestSupport.waitUntil(() -> TestSupport.gameCalls().contains("CallNative_AppValueChanged(GCM_REGISTERED, reg-1)"));
		// The unregistered extra carries the package name, and the id passed on is the one
		// registered before, reg-1.
		push("REGISTRATION", "unregistered", app.getPackageName());
		TestSupport.waitUntil(() -> TestSupport.gameCalls().contains("CallNative_AppValueChanged(GCM_UNREGISTERED, reg-1)"));
		game.pause().stop().destroy();
	}

	private static String hhmm(long minutesAhead)
	{
		// Gives the clock time minutesAhead minutes from now as four digits; at 14:05, hhmm(2)
		// gives "1407".
		return new SimpleDateFormat("HHmm").format(new Date(System.currentTimeMillis() + minutesAhead * 60000));
	}

	@Test
	public void alarmIsNotificationOrEventUnlessSwitchedOff() throws Exception
	{
		ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class).setup();
		// set again: the second call's time, title and text are the ones delivered
		AppActivity.SetAlarm(5, 90, "Stamina", "Full again");
		AppActivity.SetAlarm(5, 60, "Energy", "Half full");
		ShadowLooper.idleMainLooper();
		// what the alarm manager sends when the alarm goes off
		ShadowAlarmManager.ScheduledAlarm scheduled = Shadows.shadowOf((AlarmManager)app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
		// The second argument counts seconds: 60 must put the trigger within a second either side
		// of now plus 60000 ms.
		assertTrue(scheduled.triggerAtTime >= System.currentTimeMillis() + 59000 && scheduled.triggerAtTime <= System.currentTimeMillis() + 61000);
		PendingIntent alarm = scheduled.operation;
		// The same PendingIntent is kept and sent again for each later case.
		alarm.send();
		ShadowLooper.idleMainLooper();
		assertTrue(TestSupport.gameCalls().contains("CallNative_AppEvent(3020, 5, Half full)"));
		assertEquals(0, notes.size());

		game.pause();
		alarm.send();
		ShadowLooper.idleMainLooper();
		assertEquals("Energy", notes.getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		// switched off, then inside and outside the do-not-disturb hours
		String[][] cases = { { "false", "0", "", "", "0" }, { "true", "1", hhmm(0), hhmm(1), "0" }, { "true", "1", hhmm(2), hhmm(3), "1" } };
		for (String[] c : cases)
		{
			nm.cancelAll();
			AppActivity.SetPreference("android::use_alarm_notification", c[0]);
			AppActivity.SetPreference("android::no_alarm_use", c[1]);
			AppActivity.SetPreference("android::no_alarm_begin", c[2]);
			AppActivity.SetPreference("android::no_alarm_end", c[3]);
			// Lets anything the preference calls queued on the main looper run before the alarm is
			// sent.
			ShadowLooper.idleMainLooper();
			alarm.send();
			ShadowLooper.idleMainLooper();
			// The begin time serves as the failure message, naming the failing case.
			assertEquals(c[2], Integer.parseInt(c[4]), notes.size());
		}
		game.stop().destroy();
	}
}
