/*
 * Covers the ads video flow: a completed fetch lets native show a video that rewards 50, while an
 * offline start fails the fetch and answers showIncentVideo with a "No more Videos for today"
 * alert. After a relaunch, that alert must belong to the new activity. The reward is the number in
 * the video's key, 50 when that number is 0 or the key is not a number, and nothing when the video
 * is skipped.
 */
package it.galsatia.redbitsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContextWrapper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class UnityAdsTest extends Harness {

	@Test
	public void fetchCompletesAndTheVideoRewardsFifty() throws Exception {
		start();
		assertNotNull(answer("unityAdsFetchCompletedCallback"));
		assertNull(answer("unityAdsFetchFailedCallback"));
		send("canShowAds", "{\"callback\":\"cb\"}");
		assertTrue(answer("cb").getBoolean("canShowAds"));
		send("showIncentVideo", "{}");
		assertEquals(50.0, answer("unityAdsRewardCallback").getDouble("reward"), 0);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void failedFetchOffersNoVideo() throws Exception {
		offline();
		start();
		assertNotNull(answer("unityAdsFetchFailedCallback"));
		assertNull(answer("unityAdsFetchCompletedCallback"));
		send("canShowAds", "{\"callback\":\"cb\"}");
		assertFalse(answer("cb").getBoolean("canShowAds"));
		send("showIncentVideo", "{}");
		AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No more Videos for today", shadowOf(a).getTitle().toString());
		assertNull(answer("unityAdsRewardCallback"));
	}

	@Test
	public void relaunchedGameGetsTheAlertOnItsNewActivity() throws Exception {
		offline();
		start();
		controller.pause().stop().destroy();
		start();
		send("showIncentVideo", "{}");
		// The dialog's context wraps the activity, so the test unwraps the base context and
		// compares identity with the activity of the second start.
		assertSame(activity, ((ContextWrapper) ShadowAlertDialog.getLatestAlertDialog().getContext()).getBaseContext());
	}

	Double reward(String key, boolean skip) throws Exception {
		// Clears earlier answers so that only a reward callback from this call is seen. The method
		// returns null when none was sent.
		toNative.clear();
		RBUnityAdsManager.getInstance(activity).onVideoCompleted(key, skip);
		settle();
		return answer("unityAdsRewardCallback") == null ? null : answer("unityAdsRewardCallback").getDouble("reward");
	}

	@Test
	public void rewardIsTheNumberedKeyOrFiftyAndNoneWhenSkipped() throws Exception {
		start();
		assertEquals(30.0, reward("30", false), 0);
		// "0" and "lots" both fall back to 50. "30" gives 30 unless it is skipped, and then no
		// callback is sent at all.
		assertEquals(50.0, reward("0", false), 0);
		assertEquals(50.0, reward("lots", false), 0);
		assertNull(reward("30", true));
	}
}
