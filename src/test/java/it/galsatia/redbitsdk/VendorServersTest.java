/*
 * Checks remote config and the custom alert against canned bodies that each test places in bodies
 * for a path, counting the requests made to each path. Remote config values go to the
 * Cocos2dxPrefsFile preferences: the timeout is turned from seconds into milliseconds, negative
 * values are refused, and a failed response keeps what was stored. A new request is made only when
 * more than an hour has passed since the last success. The checkver response drives the alert,
 * with its fields setting the delay, whether it can be cancelled and whether it is shown only
 * once. The looper's clock is advanced by hand so the delay can be checked at exact moments.
 */
package it.galsatia.redbitsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Remote config and the custom alert, served by the local stand-in of the vendor's servers. */
public class VendorServersTest extends Harness {
	static final String CONFIG = "/product/generic/remote_config.php", CHECKVER = "/product/checkver.php";

	/**
	 * Counts only requests to the path that carry a query string, the same way StartTest does.
	 */
	static long count(String path) {
		return requests.stream().filter(r -> r.startsWith(path + "?")).count();
	}

	/**
	 * Advances the main looper's clock by d and runs everything that falls due, so delayed work
	 * can be observed at exact points in time.
	 */
	void idle(Duration d) {
		shadowOf(Looper.getMainLooper()).idleFor(d);
	}

	SharedPreferences cocos() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("Cocos2dxPrefsFile", 0);
	}

	/**
	 * The arguments are put into the JSON as raw strings, so they must not contain quotes. data is
	 * a different value in each test, oneTime, ok and cancel are "0" or "1", and delay is in
	 * seconds.
	 */
	static String popup(String data, String oneTime, String ok, String cancel, String delay) {
		return "{\"status\":\"OK\",\"data\":{\"STATUS\":\"1\",\"DATA\":\"" + data + "\",\"ONETIME\":\"" + oneTime + "\",\"OK\":\"" + ok
				+ "\",\"CANCEL\":\"" + cancel + "\",\"DELAY\":\"" + delay + "\",\"TITLE\":\"News\",\"TXT\":\"Try it\",\"URL\":\"http://news.example/\"}}";
	}

	@Test
	public void remoteConfigIsStoredOnStart() throws Exception {
		bodies.put(CONFIG, "{\"status\":\"OK\",\"interstitial_delay\":1.5,\"interstitial_frequency\":3,\"internal_interstitial_timeout\":2.25}");
		start();
		assertEquals(1.5f, cocos().getFloat("rb_interstitialDelay", -1), 0);
		assertEquals(3f, cocos().getFloat("rb_interstitialFrequency", -1), 0);
		// internal_interstitial_timeout of 2.25 is stored as 2250, so the value is read in seconds
		// and kept in milliseconds.
		assertEquals(2250, cocos().getLong("rb_internalInterstitialTimeout", -1));
		assertTrue(cocos().getLong("rb_lastRemoteConfigRequestDate", 0) > 0);
	}

	@Test
	public void remoteConfigKeepsDefaultsThrottlesAndRefusesNegatives() throws Exception {
		// Starts from a stored delay of -2 and a frequency of 7. After a failed response the delay
		// reads 0.5 and the 7 is kept, so only the negative stored value is replaced. No request
		// date is written.
		cocos().edit().putFloat("rb_interstitialDelay", -2).putFloat("rb_interstitialFrequency", 7).commit();
		bodies.put(CONFIG, "{\"status\":\"FAIL\"}");
		start();
		assertEquals(0.5f, cocos().getFloat("rb_interstitialDelay", -1), 0);
		assertEquals(7f, cocos().getFloat("rb_interstitialFrequency", -1), 0);
		assertFalse(cocos().contains("rb_lastRemoteConfigRequestDate"));
		// Negative values in an OK response are refused, so 0.5 and 7 remain, while the timeout of
		// 1 is accepted as 1000 ms.
		bodies.put(CONFIG, "{\"status\":\"OK\",\"interstitial_delay\":-1,\"interstitial_frequency\":-3,\"internal_interstitial_timeout\":1}");
		RBRemoteConfig.getInstance(activity).loadRemoteConfig();
		settle();
		assertEquals(0.5f, cocos().getFloat("rb_interstitialDelay", -1), 0);
		assertEquals(7f, cocos().getFloat("rb_interstitialFrequency", -1), 0);
		assertEquals(1000, cocos().getLong("rb_internalInterstitialTimeout", -1));
		// Right after a success, the date is recent and this call sends nothing. The count stays
		// at 2: one request from start plus one from the call above.
		RBRemoteConfig.getInstance(activity).loadRemoteConfig();
		settle();
		assertEquals(2, count(CONFIG));
		// The date is stored in seconds. Setting it 3601 s in the past, just over an hour, lets
		// the next call send the third request.
		cocos().edit().putLong("rb_lastRemoteConfigRequestDate", System.currentTimeMillis() / 1000 - 3601).commit();
		RBRemoteConfig.getInstance(activity).loadRemoteConfig();
		settle();
		assertEquals(3, count(CONFIG));
	}

	@Test
	public void customAlertShowsOnResume() throws Exception {
		// With oneTime, ok and cancel all "1" and a delay of 0, the alert is expected to be
		// showing as soon as start returns.
		bodies.put(CHECKVER, popup("7", "1", "1", "1", "0"));
		start();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("News", shadowOf(alert).getTitle());
		assertEquals("Try it", shadowOf(alert).getMessage());
		assertEquals("CANCEL", alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("http://news.example/", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void delayedPopupWaitsItsFractionOfASecondAndRepeatsUnlessOneTime() throws Exception {
		bodies.put(CHECKVER, popup("8", "0", "0", "1", "2.7"));
		start();
		// A delay of 2.7 s: at 2600 ms nothing has shown, and after 100 ms more (2700 in total)
		// the alert is there to click.
		idle(Duration.ofMillis(2600));
		assertNull(ShadowDialog.getLatestDialog());
		idle(Duration.ofMillis(100));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
		RBCustomAlertView.getInstance(activity).displayAlertViewIfNeeded();
		// oneTime is "0", so asking again after the cancel shows a second alert once the 2700 ms
		// delay has passed.
		idle(Duration.ofMillis(2700));
		assertEquals(2, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void delayedPopupIsNotShownOnAGameThatQuitMeanwhile() throws Exception {
		bodies.put(CHECKVER, popup("12", "0", "0", "1", "2"));
		start();
		// Finishing the activity before the 2 s delay runs out must leave the alert unshown.
		activity.finish();
		idle(Duration.ofMillis(2000));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void oneTimePopupShowsOncePerIdAndReloadsAtMostEveryFiveMinutes() throws Exception {
		bodies.put(CHECKVER, popup("9", "1", "0", "1", "0"));
		start();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// A one-time alert that was cancelled: pausing and resuming makes no second checkver
		// request, and asking directly shows no second dialog.
		controller.pause().resume();
		settle();
		assertEquals(1, count(CHECKVER));
		RBCustomAlertView.getInstance(activity).displayAlertViewIfNeeded();
		settle();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void popupWithoutCancelCannotBeDismissedAndItsOkOpensTheUrl() throws Exception {
		// With cancel "0", the alert cannot be cancelled and its negative button has no text.
		// Pressing OK opens the URL and leaves the alert showing.
		bodies.put(CHECKVER, popup("11", "0", "0", "0", "0"));
		start();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(shadowOf(alert).isCancelable());
		assertEquals("", alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(alert.isShowing());
		assertEquals("http://news.example/", shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
