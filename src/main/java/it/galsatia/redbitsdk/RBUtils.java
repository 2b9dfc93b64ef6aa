/*
 * Static helpers shared by the framework: logging under one debug tag, an OK-only dialog, view and
 * share intents, a check for whether a package is installed, cross-promotion events sent to the
 * application's analytics tracker, and showing or hiding the "appButtons" overlay. Helpers that
 * take an Activity use it only to start intents or to reach the package manager and the
 * application. RBAppButtons instead reads the activity from RBActivityManager.
 */
package it.galsatia.redbitsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;

public class RBUtils {

	public static void debugLog(String message) {
		// String.valueOf turns a null message into the text "null", so Log.d never gets a null
		// string.
		Log.d("rbdebug", String.valueOf(message));
	}

	public static void displayAlert(Context context, String title, String message) {
		new AlertDialog.Builder(context)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, null)
		.show();
	}

	public static void openUrl(Activity activity, String url) {
		// Starts whichever app handles the URL's scheme; if no app handles it, startActivity
		// throws.
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static void share(Activity activity, String message, String title) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, message);
		// The chooser shows the given title and lists the apps that accept plain text.
		activity.startActivity(Intent.createChooser(intent, title));
	}

	public static boolean checkInstalledApp(Activity activity, String packageName) {
		try {
			// Flag 0 asks for no extra package details; only whether the lookup throws matters.
			activity.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void trackCrossPromotion(Activity activity, String category, String id) {
		// Uses "Click" as the default action; the id becomes the event label.
		trackCrossPromotion(activity, category, id, "Click");
	}

	public static void trackCrossPromotion(Activity activity, String category, String id, String action) {
		RedBitApp application = (RedBitApp) activity.getApplication();
		// The application class must be RedBitApp, or this cast throws.
		application.getGlobalTracker().send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(id).build());
	}

	/**
	 * Decodes nothing: the hidden value is handed back as given.
	 */
	public static String XORDecode(String encoded, String key) {
		return encoded;
	}

	/**
	 * The app's buttons over the game: the view tagged "appButtons" in the current activity's content.
	 */
	public static class RBAppButtons {

		public static void showButtons() {
			setVisibility(View.VISIBLE);
		}

		public static void hideButtons() {
			setVisibility(View.GONE);
		}

		private static void setVisibility(final int visibility) {
			// Reads the activity stored by RedBitCocosActivity.onCreate; if called before that,
			// the activity is null and the next line throws.
			final Activity activity = RBActivityManager.getInstance().getActivity();
			// The lookup and the visibility change are posted to the UI thread, so showButtons and
			// hideButtons may be called from any thread.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					View buttons = activity.findViewById(android.R.id.content).findViewWithTag("appButtons");
					// If no view carries the tag, nothing happens.
					if (buttons != null)
						buttons.setVisibility(visibility);
				}
			});
		}
	}
}
