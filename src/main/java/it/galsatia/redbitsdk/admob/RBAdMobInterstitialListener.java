/*
 * Relays interstitial ad events to the manager. A successful load is announced as a local
 * AdMobInterstitialLoad broadcast on the manager's context, and load failures are only logged. The
 * flag set when the ad opens makes sure at most one stats report follows each opening: true if the
 * user leaves the app, false if the ad closes, whichever comes first.
 */
package it.galsatia.redbitsdk.admob;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import it.galsatia.redbitsdk.RBUtils;

public class RBAdMobInterstitialListener extends AdListener {

    private RBAdMobManager manager;
    /**
     * Armed by onAdOpened and cleared by the first of onAdClosed or onAdLeftApplication, so
     * leaving the app and then closing the ad reports once, with true.
     */
    private boolean shouldSendInterstitialInfo = false;

    public RBAdMobInterstitialListener(RBAdMobManager _manager) {
        super();
        manager = _manager;
    }


    /**
     * Turns an AdRequest error code into a log label; a code with no case here yields an empty
     * string.
     */
    private String GetErrorReason(int errorCode) {
        String errorReason = "";
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                errorReason = "Internal error";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                errorReason = "Invalid request";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                errorReason = "www.mirror.example";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                errorReason = "No fill";
                break;
        }
        return errorReason;
    }

    @Override
    public void onAdClosed() {
        RBUtils.debugLog("InterstitialAdClosed");
        if (shouldSendInterstitialInfo) {
            shouldSendInterstitialInfo = false;
            manager.sendInterstitialInfo(false);
        }
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        RBUtils.debugLog(String.format("InterstitialAdFailedToLoad (%s)", GetErrorReason(errorCode)));
    }

    @Override
    public void onAdLeftApplication() {
        RBUtils.debugLog("InterstitialLeftApplication");
        if (shouldSendInterstitialInfo) {
            shouldSendInterstitialInfo = false;
            manager.sendInterstitialInfo(true);
        }
    }

    @Override
    public void onAdLoaded() {
        RBUtils.debugLog("AdMob interstitial loaded");
        // Goes through LocalBroadcastManager, so only receivers registered in this process for
        // AdMobInterstitialLoad see that the ad is ready to show.
        Intent iA = new Intent(RBAdMobManager.AdMobInterstitialLoad);
        LocalBroadcastManager.getInstance(manager.getContext()).sendBroadcast(iA);
    }

    @Override
    public void onAdOpened() {
        RBUtils.debugLog("InterstitialAdOpened");
        shouldSendInterstitialInfo = true;
    }
}
