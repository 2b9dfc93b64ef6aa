/*
 * Turns a fired broadcast into a status-bar notification, titled with the app's label and showing
 * the intent's "message" extra, whose tap opens the app's launcher activity and then clears the
 * notification.
 */
package it.galsatia.redbitsdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Shows the local notification scheduled by RBPushManager when its alarm fires.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		RBUtils.debugLog("LocalNotificationReceiver::onReceive " + intent.getDataString());

		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
		// PendingIntent, and each new call updates its extras from the newest launch intent.
		PendingIntent pi = PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new Notification.Builder(context)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(intent.getStringExtra("message"))
				.setSmallIcon(android.R.drawable.ic_dialog_info)
				.setContentIntent(pi)
				.setAutoCancel(true)
				.build();

		// One notification per id: the id is in the intent's data
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is the hash of the intent's data string, so a later broadcast with
		// the same data replaces the earlier notification instead of adding a second one.
		nm.notify(intent.getDataString().hashCode(), notification);
	}
}
