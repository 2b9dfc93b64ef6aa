/*
 * Drives the review popup through native messages and button clicks. It checks the chain of
 * dialogs (like, then review or feedback), what each choice stores in the default shared
 * preferences, and which activity each choice starts. begin places the app's execution time two
 * hours in the past before start(); eachGateSuppressesThePopup shows that a value of 30 minutes
 * keeps the popup hidden. The helpers treat a dialog that is no longer showing as absent, so a
 * null result means no popup is visible.
 */
package it.galsatia.redbitsdk;

import static android.app.AlertDialog.*;
import static android.content.Intent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class ReviewPopupTest extends Harness {

	/**
	 * These are the same default preferences the activity reads. They are opened on the
	 * application so they can be set before start().
	 */
	SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Before
	public void begin() {
		// 7200000 ms is two hours. Without this line the execution-time gate could hold the popup
		// back, as the 1800000 ms (30 minute) case in the gate test does.
		p.edit().putLong("rb_appExecutionTime", System.currentTimeMillis() - 7200000).commit();
		start();
	}

	AlertDialog dialog() {
		AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
		// A dialog that has been dismissed counts as none, so callers can assert that no popup is
		// visible.
		return a != null && a.isShowing() ? a : null;
	}

	String title() {
		return shadowOf(dialog()).getTitle().toString();
	}

	/**
	 * Runs what the click posts, so the next dialog in the chain, or a started activity, is
	 * already there when the test checks.
	 */
	void click(int b) {
		dialog().getButton(b).performClick();
		settle();
	}

	void popup() throws Exception {
		send("showReviewPopup", "{}");
		assertEquals(activity.getString(R.string.like_popup_title), title());
	}

	void snoozedADay() {
		// Expects the snooze timestamp one day (86400000 ms) after now, with 60000 ms of slack for
		// the time the test itself takes.
		assertEquals(System.currentTimeMillis() + 86400000, p.getLong("rb_popupTimeStamp", 0), 60000);
	}

	void count(boolean canShow) throws Exception {
		send("increaseReviewCounterAndShow", "{'canShow':" + canShow + "}");
	}

	@Test
	public void likeThenReviewOpensStore() throws Exception {
		popup();
		click(BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.review_popup_title_1), title());
		click(BUTTON_POSITIVE);
		Intent i = shadowOf(activity).getNextStartedActivity();
		assertEquals(ACTION_VIEW, i.getAction());
		assertEquals("market://details?id=it.ixnolix.goatturboattack", i.getDataString());
		assertTrue(p.getBoolean("rb_review_leaved", false) && p.getBoolean("rb_popup_version_1", false));
		snoozedADay();
	}

	@Test
	public void popupAskedFromTheGlThreadShowsOnTheUiThread() throws Exception {
		// Asks for the popup from a thread other than the main one. After join, settle runs the
		// main looper, and the dialog is expected to show there.
		Thread gl = new Thread(() -> RedBitFWProxy.getInstance(activity).showReviewPopup(null));
		gl.start();
		gl.join();
		settle();
		assertEquals(activity.getString(R.string.like_popup_title), title());
	}

	@Test
	public void dislikeThenFeedbackOpensMail() throws Exception {
		popup();
		click(BUTTON_NEGATIVE);
		assertEquals(activity.getString(R.string.feedback_popup_title), title());
		click(BUTTON_POSITIVE);
		Intent c = shadowOf(activity).getNextStartedActivity(), m = c.getParcelableExtra(EXTRA_INTENT);
		assertEquals(ACTION_CHOOSER, c.getAction());
		assertEquals(ACTION_SENDTO, m.getAction());
		assertEquals("mailto", m.getData().getScheme());
		assertTrue(p.getBoolean("rb_popup_version_1", false));
	}

	@Test
	public void laterOnlySnoozesNeverSilences() throws Exception {
		popup();
		click(BUTTON_POSITIVE);
		// Neutral ("later") on the review dialog only sets a one-day snooze. Neither the version
		// flag nor the review flag is written, so removing the timestamp below lets the popup show
		// again.
		click(BUTTON_NEUTRAL);
		snoozedADay();
		assertFalse(p.contains("rb_popup_version_1") || p.contains("rb_review_leaved"));
		p.edit().remove("rb_popupTimeStamp").commit();
		popup();
		click(BUTTON_POSITIVE);
		// Negative on the review dialog silences the popup for good with rb_never_show_popup and
		// opens no store page.
		click(BUTTON_NEGATIVE);
		assertTrue(p.getBoolean("rb_never_show_popup", false));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void eachGateSuppressesThePopup() throws Exception {
		long now = System.currentTimeMillis();
		// One editor for each gate: the never flag, a snooze a minute ahead, an execution time of
		// 30 minutes, and the version flag. Each is committed alone, so the null result proves
		// that this single gate is enough.
		SharedPreferences.Editor[] gates = { p.edit().putBoolean("rb_never_show_popup", true),
				p.edit().putLong("rb_popupTimeStamp", now + 60000), p.edit().putLong("rb_appExecutionTime", now - 1800000),
				p.edit().putBoolean("rb_popup_version_1", true) };
		for (SharedPreferences.Editor g : gates) {
			g.commit();
			send("showReviewPopup", "{}");
			assertNull(dialog());
			// Clears every gate and restores the two-hour execution time, so the next gate is
			// tested on its own.
			p.edit().remove("rb_never_show_popup").remove("rb_popupTimeStamp").remove("rb_popup_version_1")
					.putLong("rb_appExecutionTime", now - 7200000).commit();
		}
		// With every gate cleared, the popup shows again, which proves the reset leaves nothing
		// that blocks it.
		popup();
	}

	@Test
	public void counterTriesPopupAtTwentyWithCanShow() throws Exception {
		count(false);
		assertEquals(1, p.getInt("rb_feedbackCounter", 0));
		// From 18, the next call with canShow makes 19 and shows nothing. The call after that
		// reaches 20, shows the popup and resets the counter to 0.
		p.edit().putInt("rb_feedbackCounter", 18).commit();
		count(true);
		assertNull(dialog());
		count(true);
		assertEquals(activity.getString(R.string.like_popup_title), title());
		assertEquals(0, p.getInt("rb_feedbackCounter", -1));
		dialog().dismiss();
		// At 30 with canShow false the counter only grows, to 31. With the never flag set, canShow
		// true still shows nothing but does reset the counter to 0.
		p.edit().putInt("rb_feedbackCounter", 30).commit();
		count(false);
		assertNull(dialog());
		assertEquals(31, p.getInt("rb_feedbackCounter", 0));
		p.edit().putBoolean("rb_never_show_popup", true).commit();
		count(true);
		assertNull(dialog());
		assertEquals(0, p.getInt("rb_feedbackCounter", -1));
	}
}
