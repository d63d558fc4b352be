/*
 * Stand-in for the IronSource ad SDK, which no registry serves: no ad is fetched or shown. After
 * init a rewarded video is available, and showing it runs the listener through opened, started,
 * ended, rewarded and closed; an interstitial is ready after loading and shows once. Anything
 * asked for before that fails with an IronSourceError. Callbacks run on the main thread.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class IronSource {
    public static final int ERROR_NOT_INITIALIZED = 1;
    public static final int ERROR_NO_AD_LOADED = 2;

    private static final String TAG = "IronSource";

    private static RewardedVideoListener rewardedVideoListener;
    private static InterstitialListener interstitialListener;
    private static String userId;
    private static volatile boolean initialized = false;
    private static boolean interstitialReady = false;

    public static void setUserId(String id) {
        userId = id;
    }

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void init(Activity activity, String appKey) {
        Log.i(TAG, "init with app key " + appKey + " for user " + userId);
        initialized = true;
        // Availability is reported true at once, with no ad loaded; IronSource reports it only
        // after it has fetched an ad, and can later report false.
        post(() -> rewardedVideoListener.onRewardedVideoAvailabilityChanged(true));
    }

    public static void onResume(Activity activity) {
        Log.d(TAG, "onResume");
    }

    public static void onPause(Activity activity) {
        Log.d(TAG, "onPause");
    }

    public static void showRewardedVideo(String placementName) {
        final RewardedVideoListener listener = rewardedVideoListener;
        // Only initialization is checked here, so any number of shows succeed; IronSource fails a
        // show when no ad is available.
        if (!initialized) {
            post(() -> listener.onRewardedVideoAdShowFailed(notInitialized()));
            return;
        }
        final Placement placement = new Placement(placementName);
        post(() -> {
            listener.onRewardedVideoAdOpened();
            listener.onRewardedVideoAdStarted();
            listener.onRewardedVideoAdEnded();
            listener.onRewardedVideoAdRewarded(placement);
            listener.onRewardedVideoAdClosed();
        });
    }

    public static void loadInterstitial() {
        final InterstitialListener listener = interstitialListener;
        if (!initialized) {
            post(() -> listener.onInterstitialAdLoadFailed(notInitialized()));
            return;
        }
        interstitialReady = true;
        post(listener::onInterstitialAdReady);
    }

    public static void showInterstitial(String placementName) {
        final InterstitialListener listener = interstitialListener;
        if (!interstitialReady) {
            post(() -> listener.onInterstitialAdShowFailed(
                    new IronSourceError(ERROR_NO_AD_LOADED, "No interstitial is loaded")));
            return;
        }
        interstitialReady = false;
        post(() -> {
            listener.onInterstitialAdOpened();
            listener.onInterstitialAdShowSucceeded();
            listener.onInterstitialAdClosed();
        });
    }

    private static IronSourceError notInitialized() {
        return new IronSourceError(ERROR_NOT_INITIALIZED, "IronSource is not initialized");
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
