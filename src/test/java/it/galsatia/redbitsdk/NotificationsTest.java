/*
 * Checks the calls that the game's native side makes on RedBitFWProxy, with the proxy taken from
 * getJniInstance after the activity has started. A scheduled local notification becomes an
 * RTC_WAKEUP alarm, and the intent saved in that alarm makes LocalNotificationReceiver post the
 * notification. Unscheduling by id removes only that alarm. Push deregistration and registration
 * each flip a preference and add or remove the "off" channel on the Parse installation.
 * checkInstalledApp follows the package manager, and a score sent by local broadcast reaches
 * native as didGetMyScore.
 */
package it.galsatia.redbitsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.parse.ParseInstallation;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class NotificationsTest extends Harness {

	/**
	 * Starts the activity before fetching the proxy, so each test calls this once and then works
	 * against that started activity.
	 */
	RedBitFWProxy jni() {
		start();
		return (RedBitFWProxy) RedBitFWProxy.getJniInstance();
	}

	ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void scheduledNotificationFiresAtItsTimeWithItsMessage() throws Exception {
		// The time is given in seconds: 2000000000 must become an alarm at 2000000000000 ms, so
		// the proxy multiplies it by 1000.
		jni().scheduleLocalNotification("42", 2000000000, "Come back!");
		ScheduledAlarm a = alarms().getNextScheduledAlarm();
		assertEquals(2000000000000L, a.triggerAtTime);
		assertEquals(AlarmManager.RTC_WAKEUP, a.type);
		Context app = RuntimeEnvironment.getApplication();
		// Fires the alarm by hand, passing the receiver the intent saved in the alarm's
		// PendingIntent, as the alarm manager would deliver it.
		new LocalNotificationReceiver().onReceive(app, shadowOf(a.operation).getSavedIntent());
		List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, all.size());
		assertEquals("Come back!", shadowOf(all.get(0)).getContentText().toString());
	}

	@Test
	public void unscheduleCancelsOnlyThatId() throws Exception {
		RedBitFWProxy p = jni();
		p.scheduleLocalNotification("42", 2000000000, "A");
		p.scheduleLocalNotification("43", 2000000100, "B");
		p.unscheduleLocalNotifications("42");
		List<ScheduledAlarm> left = alarms().getScheduledAlarms();
		assertEquals(1, left.size());
		// The alarm that remains is identified by the "message" extra of its intent: "B" was
		// scheduled under id 43, so id 42's alarm is the one that was removed.
		assertEquals("B", shadowOf(left.get(0).operation).getSavedIntent().getStringExtra("message"));
	}

	List<Object> channels() {
		return ParseInstallation.getCurrentInstallation().getList("channels");
	}

	@Test
	public void deregisterJoinsTheOffChannelAndRegisterLeavesIt() throws Exception {
		RedBitFWProxy p = jni();
		p.deregisterForPushNotifications();
		// The default of true makes the assertion fail when the key is missing, so it passes only
		// if deregistering stored false.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("rb_registerForPushNotification", true));
		// Polls the installation's channel list, because the test allows the channel change to
		// appear after the call has returned.
		waitFor(() -> channels() != null && channels().contains("off"));
		assertTrue(channels().contains("off"));
		p.registerForPushNotifications();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("rb_registerForPushNotification", false));
		waitFor(() -> !channels().contains("off"));
		assertFalse(channels().contains("off"));
	}

	@Test
	public void checkInstalledAppFindsOnlyInstalledPackages() throws Exception {
		RedBitFWProxy p = jni();
		// The negative check runs before the install, so the true below can only come from the
		// package installed on the next lines.
		assertFalse(p.checkInstalledApp("com.example.other"));
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.other";
		shadowOf(activity.getPackageManager()).installPackage(info);
		assertTrue(p.checkInstalledApp("com.example.other"));
	}

	@Test
	public void localPlayerScoreIsPassedToNative() throws Exception {
		start();
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(RedBitFWProxy.localPlayerScoreRetrieved)
				.putExtra("status", true).putExtra("score", 1234L).putExtra("leaderboardId", "lb"));
		// Lets the broadcast be delivered and handled before the answer to native is read.
		settle();
		JSONObject s = answer("didGetMyScore");
		// Joins the three fields into one string, so a single failure message shows every value
		// that was passed.
		assertEquals("true|1234|lb", s.getBoolean("status") + "|" + s.getLong("score") + "|" + s.getString("leaderboardId"));
	}
}
