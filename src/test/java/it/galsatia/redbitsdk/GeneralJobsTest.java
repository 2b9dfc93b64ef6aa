/*
 * Checks the general native messages one at a time. Each test starts the activity and sends a
 * message through Harness. It then inspects the latest alert dialog, the next intent the activity
 * started, the tracker's last hit or the views in the content layout.
 */
package it.galsatia.redbitsdk;

import static android.content.Intent.*;
import static android.content.res.Configuration.ORIENTATION_LANDSCAPE;
import static android.view.View.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class GeneralJobsTest extends Harness {

	/**
	 * Returns the latest alert dialog only while it is showing, so a dismissed one reads as null.
	 */
	AlertDialog dialog() {
		AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
		return a != null && a.isShowing() ? a : null;
	}

	/**
	 * Takes the next started intent off Robolectric's queue, so each call consumes one intent; it
	 * returns null when none is left.
	 */
	Intent next() {
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * The last hit recorded by the app's global tracker; it throws an index error if no hit was
	 * recorded.
	 */
	Map<String, String> hit() {
		List<Map<String, String>> h = ((RedBitApp) activity.getApplication()).getGlobalTracker().getHits();
		return h.get(h.size() - 1);
	}

	@Test
	public void backAsksToQuitYesFinishesNoDismisses() throws Exception {
		start();
		send("backButtonReceiver", "{}");
		AlertDialog a = dialog();
		assertEquals("Quit?", shadowOf(a).getTitle());
		// Negative dismisses the alert and the activity keeps running; positive on a second alert
		// finishes it.
		a.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
		assertNull(dialog());
		assertFalse(activity.isFinishing());
		send("backButtonReceiver", "{}");
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void initAndButtonPositionsAnswerAndShowNothing() throws Exception {
		start();
		// Comparing the count of messages to native before and after shows that neither message
		// sends anything back.
		int n = toNative.size();
		send("didInitReceiver", "{}");
		send("updateButtonsPositions", "{}");
		assertEquals(n, toNative.size());
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(next());
	}

	@Test
	public void displayAlertNeedsTitleAndMessage() throws Exception {
		start();
		// org.json accepts the single-quoted JSON. A title alone shows no alert; both a title and
		// a message are needed.
		send("displayAlertReceiver", "{'title':'T'}");
		assertNull(dialog());
		send("displayAlertReceiver", "{'title':'T','message':'M'}");
		assertEquals("T", shadowOf(dialog()).getTitle());
		assertEquals("M", shadowOf(dialog()).getMessage());
	}

	@Test
	public void openUrlViewsIt() throws Exception {
		start();
		send("openUrlReceiver", "{'url':'http://a.example/x'}");
		Intent i = next();
		assertEquals(ACTION_VIEW, i.getAction());
		assertEquals("http://a.example/x", i.getDataString());
	}

	@Test
	public void openAppUrlTracksClickThenOpens() throws Exception {
		start();
		// The click is tracked as an event, with the category, the Click action and the id as
		// label, and then the URL is opened.
		send("openAppUrlReceiver", "{'category':'promo','url':'market://details?id=b','id':'b1'}");
		Map<String, String> h = hit();
		assertEquals("event", h.get("&t"));
		assertEquals("promo", h.get("&ec"));
		assertEquals("Click", h.get("&ea"));
		assertEquals("b1", h.get("&el"));
		assertEquals("market://details?id=b", next().getDataString());
	}

	@Test
	public void shareOpensChooserWithText() throws Exception {
		start();
		send("shareReceiver", "{'message':'M','title':'T'}");
		// The chooser carries the send intent in EXTRA_INTENT, with the title as the chooser title
		// and the message as the shared text.
		Intent c = next(), s = c.getParcelableExtra(EXTRA_INTENT);
		assertEquals(ACTION_CHOOSER, c.getAction());
		assertEquals("T", c.getCharSequenceExtra(EXTRA_TITLE).toString());
		assertEquals(ACTION_SEND, s.getAction());
		assertEquals("M", s.getStringExtra(EXTRA_TEXT));
	}

	@Test
	public void loginBeginsSignIn() throws Exception {
		start();
		assertFalse(activity.isSignedIn());
		send("loginGameNetworkReceiver", "{}");
		assertTrue(activity.isSignedIn());
	}

	@Test
	public void appButtonsHideAndShowButNotOverSplash() throws Exception {
		start();
		ViewGroup c = activity.findViewById(android.R.id.content);
		// A visible view tagged splash in the content layout keeps the app buttons hidden; once it
		// is GONE, showAppButtons makes them visible.
		View b = c.findViewWithTag("appButtons"), s = new View(activity);
		assertEquals(GONE, b.getVisibility());
		s.setTag("splash");
		c.addView(s);
		send("showAppButtons", "{}");
		assertEquals(GONE, b.getVisibility());
		s.setVisibility(GONE);
		send("showAppButtons", "{}");
		assertEquals(VISIBLE, b.getVisibility());
		send("hideAppButtons", "{}");
		assertEquals(GONE, b.getVisibility());
	}

	@Test
	public void trackEventLabelOnlyWhenGiven() throws Exception {
		start();
		send("trackEvent", "{'category':'c','action':'a','label':'l'}");
		assertEquals("l", hit().get("&el"));
		// Without a label, the hit carries no &el key at all.
		send("trackEvent", "{'category':'c2','action':'a2'}");
		Map<String, String> h = hit();
		assertEquals("c2", h.get("&ec"));
		assertEquals("a2", h.get("&ea"));
		assertFalse(h.containsKey("&el"));
	}

	@Test
	public void screenViewUnderName() throws Exception {
		start();
		send("setScreenViewName", "{'name':'Menu'}");
		assertEquals("screenview", hit().get("&t"));
		assertEquals("Menu", hit().get("&cd"));
	}

	@Test
	public void orientationChangeToldToNative() throws Exception {
		start();
		Configuration c = new Configuration(activity.getResources().getConfiguration());
		c.orientation = ORIENTATION_LANDSCAPE;
		// The controller delivers the new configuration to the activity, which reports the
		// orientation to native.
		controller.configurationChange(c);
		assertEquals(ORIENTATION_LANDSCAPE, answer("orientationChanged").getInt("orientation"));
	}
}
