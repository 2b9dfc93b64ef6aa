// Stand-in for Unity Ads (legacy Android SDK): no ad network, no video is played.
package com.unity3d.ads.android;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class UnityAds {

    private static Activity activity;
    private static IUnityAdsListener listener;
    private static boolean available;

    /** "Fetches" at once: succeeds when the activity has a connected network. */
    public static void init(Activity a, String gameId, IUnityAdsListener l) {
        activity = a;
        listener = l;
        // Availability rests only on connectivity, with no campaign fetch.
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        final boolean connected = info != null && info.isConnected();
        available = connected;
        final IUnityAdsListener target = l;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target == null) {
                    return;
                }
                if (connected) {
                    target.onFetchCompleted();
                } else {
                    target.onFetchFailed();
                }
            }
        });
    }

    public static boolean canShow() {
        return available;
    }

    public static boolean canShowAds() {
        return available;
    }

    public static boolean show() {
        if (!available || listener == null) {
            return false;
        }
        // Fires the four callbacks synchronously, playing nothing; Unity Ads reports them as its
        // video runs.
        listener.onShow();
        listener.onVideoStarted();
        listener.onVideoCompleted("", false);
        listener.onHide();
        return true;
    }
}
