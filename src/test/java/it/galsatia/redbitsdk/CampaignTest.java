/*
 * Tests AdManager's campaign interstitial against the local server. The campaign list is served at
 * ADS and each image at its own path, and results are read from the default shared preferences,
 * the files dir and the dialogs shown. comeBack imitates a return to the game: it pauses,
 * back-dates ON_PAUSE_TIME, resumes, then advances the looper so AdManager can decide whether to
 * show. The rules checked cover minutes away, minutes since the last showing, repeat caps, list
 * filtering, cache age and broken content.
 */
package it.galsatia.redbitsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import it.galsatia.redbitsdk.campaignmanagement.AdManager;

/** The campaign interstitial, with the ad server's stand-in on this machine. */
public class CampaignTest extends Harness {
	static final String ADS = "/service/1/";

	/**
	 * Builds one campaign entry in the server's JSON shape and registers an image body for it.
	 * rb_close.png is read as ISO-8859-1 so its bytes pass unchanged through Harness's encoding in
	 * the same charset. The portrait and landscape URLs point to the same image.
	 */
	static String ad(String id, String pkg, String status, String repeat) throws Exception {
		bodies.put("/" + id + ".png", new String(Files.readAllBytes(Paths.get("src/main/res/drawable/rb_close.png")), "ISO-8859-1"));
		return "{\"campaign_id\":\"" + id + "\",\"protocol\":\"" + pkg + "\",\"status\":\"" + status + "\",\"icon_url\":\"\",\"store_url\":\"market://details?id="
				+ pkg + "\",\"repeat\":\"" + repeat + "\",\"image_url_portrait\":\"http://cloud.adservice.example/" + id
				+ ".png\",\"image_url_landscape\":\"http://cloud.adservice.example/" + id + ".png\"}";
	}

	/**
	 * Serves the given entries as a JSON array; with none it serves an empty array.
	 */
	static void serve(String... ads) {
		bodies.put(ADS, "[" + String.join(",", ads) + "]");
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static boolean fetched(String path) {
		return requests.stream().anyMatch(r -> r.startsWith(path));
	}

	void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Leaves the game for the given minutes and comes back: the interstitial that shows, or null. */
	Dialog comeBack(long minutes) {
		return comeBack(minutes, 4000);
	}

	/**
	 * Returns only a dialog that is new since before and still showing, so an earlier dismissed
	 * interstitial does not count. idle(0) first flushes pending work so that before is current.
	 */
	Dialog comeBack(long minutes, long wait) {
		idle(0);
		Dialog before = ShadowDialog.getLatestDialog();
		controller.pause();
		// Back-dates the pause by the given minutes; for example, 3 gives a time 180000 ms in the
		// past.
		prefs().edit().putLong("ON_PAUSE_TIME", System.currentTimeMillis() - minutes * 60000).commit();
		controller.resume();
		idle(wait);
		Dialog d = ShadowDialog.getLatestDialog();
		return d != before && d.isShowing() ? d : null;
	}

	/**
	 * Back-dates TIMESTAMP_TAG, the time of the last showing, so the thirty-minute gap is passed.
	 */
	void lastShownMinutesAgo(long minutes) {
		prefs().edit().putLong(AdManager.TIMESTAMP_TAG, System.currentTimeMillis() - minutes * 60000).commit();
	}

	@Test
	public void interstitialIsCachedAndShownAfterAPauseThenClosed() throws Exception {
		serve(ad("c1", "com.other.game", "1", "3"));
		start();
		assertTrue(prefs().getString(AdManager.CACHED_JSON_TAG, "").contains("c1"));
		assertTrue(new File(activity.getFilesDir(), "c1").length() > 0);
		assertNull(ShadowDialog.getLatestDialog());
		Dialog d = comeBack(3);
		assertTrue(RBActivityManager.getInstance().isInterstitialOnScreen());
		d.findViewById(R.id.close_button_id).performClick();
		idle(1000);
		assertFalse(d.isShowing() || RBActivityManager.getInstance().isInterstitialOnScreen());
		// The first tracker hit is the View event sent when the interstitial showed.
		assertEquals("View", ((RedBitApp) activity.getApplication()).getGlobalTracker().getHits().get(0).get("&ea"));
	}

	@Test
	public void tapOpensTheStoreAndTheBackKeyClosesItSoBackAsksToQuitAgain() throws Exception {
		serve(ad("c1", "com.other.game", "1", "3"));
		start();
		View image = ((ViewGroup) comeBack(3).findViewById(android.R.id.content)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// A DOWN then an UP at 5,5 is a tap on the picture. It opens the store URL and takes the
		// interstitial off screen.
		image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		idle(500);
		assertEquals("market://details?id=com.other.game", shadowOf(activity).getNextStartedActivity().getDataString());
		assertFalse(RBActivityManager.getInstance().isInterstitialOnScreen());
		lastShownMinutesAgo(31);
		// Back closes this interstitial, so the following backButtonReceiver must show the quit
		// alert rather than be taken by the ad.
		comeBack(3).onBackPressed();
		idle(0);
		send("backButtonReceiver", "{}");
		assertEquals("Quit?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void showsOnlyAfterTwoMinutesAwayAndThirtyMinutesSinceTheLastOneWaitingTheRemoteTimeout() throws Exception {
		serve(ad("c1", "com.other.game", "1", "3"));
		// The 5000 ms remote timeout makes a return wait that long before showing. A return after
		// one minute away shows nothing. 4900 ms after a two-minute absence shows nothing yet, and
		// 200 ms more shows it.
		RuntimeEnvironment.getApplication().getSharedPreferences("Cocos2dxPrefsFile", 0).edit().putLong("rb_internalInterstitialTimeout", 5000).commit();
		start();
		assertNull(comeBack(1, 6000));
		assertNull(comeBack(2, 4900));
		idle(200);
		ShadowDialog.getLatestDialog().dismiss();
		// Three minutes away is enough, but the last showing was moments ago, so nothing shows
		// until lastShownMinutesAgo(31).
		assertNull(comeBack(3, 6000));
		lastShownMinutesAgo(31);
		assertNotNull(comeBack(3, 6000));
	}

	@Test
	public void listKeepsFiveActiveAdsThatAreNeitherStoppedNorInstalled() throws Exception {
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.installed";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
		// Images are fetched for b1, b2, s2, b3, b4 and b5, but not for a0 (status 0), a1 (an
		// installed package) or b6, which comes after them in the list.
		serve(ad("a0", "com.a0", "0", "3"), ad("a1", "com.installed", "1", "3"), ad("b1", "com.b1", "1", "3"), ad("b2", "com.b2", "1", "3"),
				ad("s2", "com.s2", "2", "3"), ad("b3", "com.b3", "1", "3"), ad("b4", "com.b4", "1", "3"), ad("b5", "com.b5", "1", "3"),
				ad("b6", "com.b6", "1", "3"));
		start();
		for (String id : new String[] { "b1", "b2", "s2", "b3", "b4", "b5" })
			assertTrue(id, fetched("/" + id + ".png"));
		assertFalse(fetched("/a0.png") || fetched("/a1.png") || fetched("/b6.png"));
	}

	@Test
	public void repeatCountersCapEachAdThenAllAreReset() throws Exception {
		// Both ads have repeat 1. The first two returns show each ad once, c1 then c2. The third
		// finds both capped, so the counters are reset and c1 shows again, leaving c1 at 1 and no
		// c2 counter.
		serve(ad("c1", "com.c1", "1", "1"), ad("c2", "com.c2", "1", "1"));
		start();
		comeBack(3).dismiss();
		lastShownMinutesAgo(31);
		comeBack(3).dismiss();
		assertEquals(1, prefs().getInt(AdManager.REPEAT_COUNTER_TAG + "c2", 0));
		lastShownMinutesAgo(31);
		comeBack(3);
		assertEquals(1, prefs().getInt(AdManager.REPEAT_COUNTER_TAG + "c1", 0));
		assertFalse(prefs().contains(AdManager.REPEAT_COUNTER_TAG + "c2"));
	}

	@Test
	public void cachedListIsUsedUntilItIsADayOldThenFetchedOverTls() throws Exception {
		serve(ad("c1", "com.c1", "1", "3"));
		// A list cached an hour ago is used without fetching ADS, and its cache date is left
		// unchanged.
		long cached = System.currentTimeMillis() - 3600000;
		prefs().edit().putString(AdManager.CACHED_JSON_TAG, bodies.get(ADS)).putLong("CACHED_JSON_DATE", cached).commit();
		start();
		assertFalse(fetched(ADS));
		assertTrue(fetched("/c1.png"));
		assertEquals(cached, prefs().getLong("CACHED_JSON_DATE", 0));
		// One millisecond past kJsonCacheLimit makes the cache stale. A new AdManager then fetches
		// ADS over TLS, with a query whose h and w are not both 0.
		prefs().edit().putLong("CACHED_JSON_DATE", System.currentTimeMillis() - RBAppConstants.kJsonCacheLimit - 1).commit();
		new AdManager(activity);
		assertTrue(fetched(ADS + "?") && !requests.get(requests.size() - 1).contains("h=0&w=0"));
		assertTrue(secure.contains(ADS));
	}

	@Test
	public void contentThatDoesNotParseIsNotCached() throws Exception {
		// A body that is not JSON leaves CACHED_JSON_TAG unset.
		bodies.put(ADS, "Service unavailable");
		start();
		assertFalse(prefs().contains(AdManager.CACHED_JSON_TAG));
	}

	@Test
	public void pictureCutOffMidwayIsNeitherKeptNorShown() throws Exception {
		// A one-shot loopback server reads the request headers, sends one 16-byte chunk of a
		// chunked reply, then closes without the final chunk.
		try (ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket s = cut.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
					while (!request.readLine().isEmpty())
						;
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nTransfer-Encoding: chunked\r\n\r\n10\r\n0123456789abcdef\r\n".getBytes());
				} catch (Exception e) {
				}
			}).start();
			// Points the image URL at that server. No campaign file may remain in filesDir, and no
			// interstitial shows.
			serve(ad("c1", "com.c1", "1", "3").replace("cloud.adservice.example/", "localhost:" + cut.getLocalPort() + "/"));
			start();
		}
		assertFalse(new File(activity.getFilesDir(), "c1").exists());
		assertNull(comeBack(3));
	}
}
