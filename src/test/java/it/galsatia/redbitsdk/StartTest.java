/*
 * Checks what start() sets going and what the activity lifecycle cleans up: the ads fetch
 * callback, the default interstitial settings, the requests to the vendor paths, one bound service
 * and the push channel. Pausing stores the time, and destroying unbinds. A second test quits
 * through the back-button dialog and launches again, then checks that products load and that the
 * purchase request goes to the new activity rather than the finished one.
 */
package it.galsatia.redbitsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.parse.ParseInstallation;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends Harness {

	/**
	 * Counts a request only when the path is followed by "?", so the request must carry a query
	 * string.
	 */
	static boolean requested(String path) {
		return requests.stream().anyMatch(r -> r.startsWith(path + "?"));
	}

	@Test
	public void startSetsEverythingGoingAndPauseStoresTheTime() throws Exception {
		// Push registration is switched off before start, which is why the installation is
		// expected to end up on the "off" channel.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("rb_registerForPushNotification", false).commit();
		start();
		assertNotNull(answer("unityAdsFetchCompletedCallback"));
		SharedPreferences cocos = activity.getSharedPreferences("Cocos2dxPrefsFile", 0);
		// This test sets no remote config body, and the stored values are expected to be 0.5 and
		// 5.
		assertEquals(0.5f, cocos.getFloat("rb_interstitialDelay", -1), 0);
		assertEquals(5f, cocos.getFloat("rb_interstitialFrequency", -1), 0);
		assertTrue(requested("/product/generic/remote_config.php") && requested("/service/1/") && requested("/product/checkver.php"));
		// One service is bound while the activity runs, and the count at the end must be back to
		// zero after destroy.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
		waitFor(() -> ParseInstallation.getCurrentInstallation().getList("channels") != null);
		List<Object> channels = ParseInstallation.getCurrentInstallation().getList("channels");
		assertTrue(channels.contains("off"));
		controller.pause();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getLong("ON_PAUSE_TIME", 0) > 0);
		controller.stop().destroy();
		assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
	}

	@Test
	public void launchAgainAfterQuitStartsLikeTheFirstAndSellsFromTheNewActivity() throws Exception {
		store.addProduct(BillingTest.N, "No ads", "1.99 EUR", 1990000, "EUR");
		RedBitCocosActivity first = start();
		send("backButtonReceiver", "{}");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(first.isFinishing());
		controller.pause().stop().destroy();
		start();
		send("retrieveProducts", "{\"callback\":\"cb\"}");
		// Matches "cb " with its space, so an answer to a callback such as "cb2" is not taken for
		// "cb".
		waitFor(() -> toNative.stream().anyMatch(s -> s.startsWith("cb ")));
		JSONObject r = answer("cb");
		assertTrue(r.getBoolean("status"));
		assertEquals(BillingTest.N, r.getJSONArray("products").getJSONObject(0).getString("id"));
		send("buyProduct", "{\"callback\":\"cb2\",\"product_id\":\"" + BillingTest.N + "\"}");
		assertNotNull(shadowOf(activity).getLastIntentSenderRequest());
		// The intent sender must be started from the relaunched activity, and the first, finished
		// activity must have received none.
		assertNull(shadowOf(first).getLastIntentSenderRequest());
	}
}
