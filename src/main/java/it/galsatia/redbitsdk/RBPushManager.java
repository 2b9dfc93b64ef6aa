package it.galsatia.redbitsdk;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.parse.ParseInstallation;
import com.parse.ParsePush;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Utility Class for Push Notifications
 *
 */
public class RBPushManager {
    /** The singleton instance of the class */
    private static RBPushManager mInstance;
    /**
     * Get the default instance
     * @param activity  the context to use to startup the class
     * @return          the instance
     */
    public static RBPushManager getInstance(IRedBitActivity activity) {
        // Double-checked lazy creation. Only the first activity passed is kept.
        if (mInstance == null) {
            synchronized (RBPushManager.class) {
                if (mInstance == null) {
                    mInstance = new RBPushManager(activity);
                }
            }
        }

        return mInstance;
    }

	// The RedBit activity calling the class
    private IRedBitActivity redBitActivity;

    /**
     * Constructor
     * @param activity  the calling context
     */
	private RBPushManager(IRedBitActivity activity) {
        redBitActivity = activity;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getActivity());
        // Nothing happens until a choice has been stored. On first run the Parse subscriptions are
        // left as they are.
        if (prefs.contains("rb_registerForPushNotification")) {
            // The stored choice is applied again on every start, which repeats the subscribe or
            // unsubscribe if the channel list differs.
            if (prefs.getBoolean("rb_registerForPushNotification", true))
                registerForPushNotifications();
            else
                deregisterForPushNotifications();
        }
    }

    /**
     * Disable all Push Notifications coming to this device
     */
    public void deregisterForPushNotifications() {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity()).edit();
        edit.putBoolean("rb_registerForPushNotification", false);
        // commit() writes synchronously, so the choice persists even if the Parse call below does
        // not finish.
        edit.commit();

        List<Object> channels = ParseInstallation.getCurrentInstallation().getList("channels");
        // The "off" channel marks opt-out. It is subscribed only when not already present.
        if (channels == null || !channels.contains("off"))
            ParsePush.subscribeInBackground("off");
    }

    /**
     * Enable all Push Notifications coming to this device
     */
    public void registerForPushNotifications() {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity()).edit();
        edit.putBoolean("rb_registerForPushNotification", true);
        edit.commit();

        List<Object> channels = ParseInstallation.getCurrentInstallation().getList("channels");
        // Unsubscribes only when "off" is present. A missing channel list means nothing is done.
        if (channels != null && channels.contains("off"))
            ParsePush.unsubscribeInBackground("off");
    }

    /**
     * Schedule a new Local Notification
     * @param msg   the message of the notification
     * @param date  the date the notification must be shown
     * @param nId   the ID of the notification
     */
    public void scheduleLocalNotification(String msg, Date date, String nId) {
        RBUtils.debugLog("RBPushManager::scheduleLocalNotification " + msg + " " + date.toString() + " " + nId);

        Activity activity = redBitActivity.getActivity();

        // Fetch the alarm manager
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

        // Setup the intent
        Intent intent = new Intent(activity, LocalNotificationReceiver.class);
        intent.setAction(activity.getPackageName() + ".local_notification");
        // Intents differing only in extras match as the same PendingIntent. The per-id data URI
        // keeps each nId separate, and reusing an nId replaces the earlier alarm and message.
        intent.setDataAndNormalize(Uri.parse(activity.getPackageName() + "://" + nId));
        intent.putExtra("message", msg);

        // Setup the pending intent
        PendingIntent pi = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Wakeup the receiver at the right time to fire the notification
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // RTC_WAKEUP uses wall-clock time and wakes the device. A date already past fires right
        // away.
        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
    }

    /**
     * Remove a Local Notification from the alarm manager
     * @param nId   the unique ID of the notification was passed when scheduled
     */
    public void unscheduleLocalNotifications(String nId) {
        RBUtils.debugLog("RBPushManager::unscheduleLocalNotifications " + nId);

        Activity activity = redBitActivity.getActivity();

        // Fetch the alarm manager
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

        // Setup the intent
        Intent intent = new Intent(activity, LocalNotificationReceiver.class);
        intent.setAction(activity.getPackageName() + ".local_notification");
        // The action, data and request code must match scheduleLocalNotification for cancel to
        // find the alarm. Extras are not compared, so the message is left out.
        intent.setDataAndNormalize(Uri.parse(activity.getPackageName() + "://" + nId));

        // Setup the pending intent
        PendingIntent pi = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Cancel the previously scheduled event
        am.cancel(pi);
    }
}
