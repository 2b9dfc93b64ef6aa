/*
 * Drives the banner and interstitial ad flows with the same messages the engine sends. It then
 * checks the banner's place in the content view, the callbacks recorded for native and the stats
 * requests the local server receives. Each test starts the activity and sends messages through
 * Harness. It advances the main looper's clock with idle so that delayed work and animations run.
 */
package it.galsatia.redbitsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AdMobTest extends Harness {

	/**
	 * Scans only the direct children of the content view and returns the first AdView, or null
	 * once the banner has been removed.
	 */
	AdView banner() {
		ViewGroup c = activity.findViewById(android.R.id.content);
		for (int i = 0; i < c.getChildCount(); i++)
			if (c.getChildAt(i) instanceof AdView)
				return (AdView) c.getChildAt(i);
		return null;
	}

	/**
	 * Moves the paused main looper's clock forward by ms and runs every task that falls due.
	 * Unlike settle, this makes delayed posts happen.
	 */
	void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Keeps only the vertical bits of the banner's gravity so they compare directly with
	 * Gravity.TOP or Gravity.BOTTOM. It throws if no banner is attached.
	 */
	int gravity() {
		return ((FrameLayout.LayoutParams) banner().getLayoutParams()).gravity & Gravity.VERTICAL_GRAVITY_MASK;
	}

	/**
	 * True when a stats request ends with the given r value: r=0 after a plain close, r=1 after
	 * leaving the app from the ad.
	 */
	boolean statsSent(String r) {
		return requests.stream().anyMatch(q -> q.startsWith("/product/generic/remote_stats.php?") && q.endsWith("&r=" + r));
	}

	@Test
	public void animatedBannerShowsAtBottomReportsHeightAndHides() throws Exception {
		start();
		send("displayBanner", "{\"bottom\":true,\"animated\":true}");
		assertEquals(Gravity.BOTTOM, gravity());
		idle(600);
		// The banner height reported to native is 50 here, and getBannerH answers 0 once the
		// banner is gone.
		assertEquals(50, answer("bannerLoadCallback").getInt("h"));
		assertNotNull(answer("didShowBannerCallback"));
		send("getBannerH", "{\"callback\":\"cb\"}");
		assertEquals(50, answer("cb").getInt("h"));
		send("hideBanner", "{\"animated\":true}");
		idle(600);
		assertNull(banner());
		assertNotNull(answer("didHideBannerCallback"));
		send("getBannerH", "{\"callback\":\"cb\"}");
		assertEquals(0, answer("cb").getInt("h"));
	}

	@Test
	public void animatedTopBannerEndsInItsOwnPlace() throws Exception {
		start();
		send("displayBanner", "{\"bottom\":false,\"animated\":true}");
		idle(600);
		Transformation t = new Transformation();
		// Sampling at Long.MAX_VALUE gives the animation's end state, which must carry no
		// translation on either axis.
		banner().getAnimation().getTransformation(Long.MAX_VALUE, t);
		float[] m = new float[9];
		t.getMatrix().getValues(m);
		assertEquals(0, m[Matrix.MTRANS_X], 0);
		assertEquals(0, m[Matrix.MTRANS_Y], 0);
	}

	@Test
	public void bannerWaitingForTheNetworkIsReplacedNotPiledUp() throws Exception {
		// While offline the first banner keeps waiting, so the second request must replace it. The
		// loop checks that every AdView child is the single one banner() finds.
		offline();
		start();
		send("displayBanner", "{\"bottom\":true,\"animated\":false}");
		send("displayBanner", "{\"bottom\":false,\"animated\":false}");
		ViewGroup c = activity.findViewById(android.R.id.content);
		assertEquals(Gravity.TOP, gravity());
		for (int i = 0; i < c.getChildCount(); i++)
			assertTrue(c.getChildAt(i) == banner() || !(c.getChildAt(i) instanceof AdView));
	}

	@Test
	public void anotherGameActivityShowsTheBannerOnItself() throws Exception {
		start();
		// Stops the first activity and builds a second one, so the banner must attach to the new
		// activity's content view.
		controller.pause().stop();
		start();
		send("displayBanner", "{\"bottom\":true,\"animated\":false}");
		idle(600);
		assertEquals(50, answer("bannerLoadCallback").getInt("h"));
		assertNotNull(banner());
	}

	@Test
	public void immediateBannerAtTopSendsNoShowOrHideCallback() throws Exception {
		start();
		send("displayBanner", "{\"bottom\":false,\"animated\":false}");
		idle(600);
		assertEquals(Gravity.TOP, gravity());
		assertEquals(50, answer("bannerLoadCallback").getInt("h"));
		send("hideBanner", "{\"animated\":false}");
		assertNull(banner());
		idle(600);
		assertNull(answer("didShowBannerCallback"));
		assertNull(answer("didHideBannerCallback"));
	}

	@Test
	public void interstitialShowsAfterDelayAndClosingSendsStats() throws Exception {
		start();
		send("loadInterstitial", "{}");
		assertNotNull(answer("interstitialLoadCallback"));
		send("displayInterstitial", "{}");
		// The interstitial is not shown at once; it appears only after idle advances the clock by
		// 500 ms.
		assertNull(ShadowDialog.getLatestDialog());
		idle(500);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		d.dismiss();
		settle();
		assertTrue(statsSent("0"));
		assertFalse(statsSent("1"));
	}

	@Test
	public void leavingTheAppFromAnImmediateInterstitialSendsStatsOnce() throws Exception {
		start();
		// A zero rb_interstitialDelay makes displayInterstitial show the dialog without any clock
		// advance.
		activity.getSharedPreferences("Cocos2dxPrefsFile", 0).edit().putFloat("rb_interstitialDelay", 0).commit();
		send("loadInterstitial", "{}");
		send("displayInterstitial", "{}");
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0).performClick();
		settle();
		assertFalse(d.isShowing());
		assertEquals(1, requests.stream().filter(q -> q.contains("remote_stats")).count());
		assertTrue(statsSent("1") && requests.stream().anyMatch(q -> q.contains("&d=0.0&")));
	}
}
