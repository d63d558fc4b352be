/*
 * Connects the IronSource mediation SDK to native code. Intents registered on an activity trigger
 * setup and the showing or loading of rewarded videos and interstitials, and the SDK's listener
 * callbacks are forwarded to native methods. Setup attaches this object as both listeners, then
 * fetches the advertising id and initialises the SDK on a background thread. Until that thread
 * sets isRunning, show and load requests are dropped silently, so SETUP must complete before any
 * ad is requested. The activity is held weakly so the receiver does not keep it alive.
 */
package com.drarevan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.lang.ref.WeakReference;

public class IronSourceBroadcastReceiver extends BroadcastReceiver
        implements RewardedVideoListener, InterstitialListener {

    private static final String TAG = "IronSource";
    private static final String INTENT_SETUP = "drarevan.ironsource.SETUP";
    private static final String INTENT_SHOW_AD = "drarevan.ironsource.SHOW_AD";
    private static final String INTENT_LOAD_INTERSTITIAL = "drarevan.ironsource.LOAD_INTERSTITIAL";
    private static final String INTENT_SHOW_INTERSTITIAL = "drarevan.ironsource.SHOW_INTERSTITIAL";
    private static final String EXTRA_APP_KEY = "appKey";
    private static final String EXTRA_PLACEMENT_NAME = "placementName";

    /**
     * Read on the setup thread to give IronSource.init and validateIntegration their activity; it
     * is the activity passed to the constructor, not the one given to register.
     */
    private WeakReference<Activity> activityReference;

    /**
     * Both flags are volatile because the setup thread writes isRunning, and on failure clears
     * isInitialized, while onReceive reads them on the thread that delivers broadcasts.
     */
    private volatile boolean isInitialized = false;
    private volatile boolean isRunning = false;

    public IronSourceBroadcastReceiver(Activity mainActivity) {
        this.activityReference = new WeakReference<Activity>(mainActivity);
    }

    /**
     * Registers for the four actions handled in onReceive; pair it with unregister on the same
     * activity.
     */
    public void register(Activity activity) {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(INTENT_SETUP);
        intentFilter.addAction(INTENT_SHOW_AD);
        intentFilter.addAction(INTENT_LOAD_INTERSTITIAL);
        intentFilter.addAction(INTENT_SHOW_INTERSTITIAL);
        activity.registerReceiver(this, intentFilter);
    }

    public void unregister(Activity activity) {
        activity.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // There is no default branch, so any other action passes through the switch without
        // effect.
        switch (intent.getAction()) {
            case INTENT_SETUP:
                this.setup(context, intent);
                break;
            case INTENT_SHOW_AD:
                this.showAd(context, intent);
                break;
            case INTENT_LOAD_INTERSTITIAL:
                this.loadInterstitial();
                break;
            case INTENT_SHOW_INTERSTITIAL:
                this.showInterstitial(context, intent);
                break;
        }
    }

    /**
     * isInitialized is set before the thread starts, so a second SETUP arriving in the meantime
     * does not start another thread. If the thread fails, it clears the flag and a later SETUP can
     * retry.
     */
    private void setup(final Context context, final Intent intent) {
        if (!this.isInitialized) {
            this.isInitialized = true;
            // The listeners are set on the calling thread before init runs, and they stay in place
            // even if the background step later fails.
            IronSource.setRewardedVideoListener(this);
            IronSource.setInterstitialListener(this);

            // Need to get the advertising ID on a separate thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The advertising id becomes the IronSource user id. An exception here, or
                        // from init or validation below, skips setting isRunning and is logged as
                        // an advertising id error.
                        final String userId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                        final String appKey = intent.getStringExtra(EXTRA_APP_KEY);

                        final Activity activity = activityReference.get();

                        IronSource.setUserId(userId);
                        IronSource.init(activity, appKey);
                        // validateIntegration reports the status of the SDK integration in the
                        // log.
                        IntegrationHelper.validateIntegration(activity);
                        // Ad requests are accepted only after init and validation have returned.
                        IronSourceBroadcastReceiver.this.isRunning = true;
                    } catch (Exception ex) {
                        Log.e(TAG, "Error getting AdvertisingIdClient - " + ex.getMessage());
                        IronSourceBroadcastReceiver.this.isInitialized = false;
                    }
                }
            }).start();
        }
    }

    /**
     * Like the other ad actions, this returns without logging while isRunning is false; otherwise
     * the placementName extra is passed through as given.
     */
    private void showAd(final Context context, final Intent intent) {
        if (!this.isRunning) return;

        final String placementName = intent.getStringExtra(EXTRA_PLACEMENT_NAME);
        IronSource.showRewardedVideo(placementName);
    }

    private void showInterstitial(final Context context, final Intent intent) {
        if (!this.isRunning) return;

        final String placementName = intent.getStringExtra(EXTRA_PLACEMENT_NAME);
        IronSource.showInterstitial(placementName);
    }

    private void loadInterstitial() {
        if (!this.isRunning) return;

        IronSource.loadInterstitial();
    }

    /**
     * Opened, started, ended and several interstitial events are ignored; only the callbacks that
     * have bodies reach native code.
     */
    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoAdClosed() {
        nativeOnRewardedVideoAdClosed();
    }

    @Override
    public void onRewardedVideoAvailabilityChanged(boolean available) {
        nativeOnRewardedVideoAdAvailabilityChanged(available);
    }

    @Override
    public void onRewardedVideoAdStarted() {

    }

    @Override
    public void onRewardedVideoAdEnded() {

    }

    @Override
    public void onRewardedVideoAdRewarded(Placement placement) {
        Log.d(TAG, "onRewardedVideoAdRewarded " + placement);
        // Only the placement name is forwarded, not the rest of the Placement.
        nativeOnRewardedVideoAdRewarded(placement.getPlacementName());
    }

    @Override
    public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
        Log.d(TAG, "onRewardedVideoShowFail " + ironSourceError);
        // The error is split into its code and message for the native side.
        nativeOnRewardedVideoAdShowFailed(ironSourceError.getErrorCode(), ironSourceError.getErrorMessage());
    }

    @Override
    public void onRewardedVideoAdClicked(Placement placement) {
        Log.d(TAG, "onRewardedVideoAdClicked " + placement);
        nativeOnRewardedVideoAdClicked(placement.getPlacementName());
    }

    @Override
    public void onInterstitialAdReady() {
        nativeOnInterstitialVideoAdReady();
    }

    /**
     * Interstitial load and show failures reach native code without any error details, unlike the
     * rewarded-video show failure.
     */
    @Override
    public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
        nativeOnInterstitialAdLoadFailed();
    }

    @Override
    public void onInterstitialAdOpened() {

    }

    @Override
    public void onInterstitialAdClosed() {
        nativeOnInterstitialAdClosed();
    }

    @Override
    public void onInterstitialAdShowSucceeded() {

    }

    @Override
    public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
        nativeOnInterstitialAdShowFailed();
    }

    @Override
    public void onInterstitialAdClicked() {

    }

    /**
     * Implemented in native code; each method matches one forwarded listener callback.
     */
    private static native void nativeOnRewardedVideoAdAvailabilityChanged(boolean available);

    private static native void nativeOnRewardedVideoAdClosed();

    private static native void nativeOnRewardedVideoAdRewarded(String placementName);

    private static native void nativeOnRewardedVideoAdShowFailed(int errorCode, String errorMessage);

    private static native void nativeOnRewardedVideoAdClicked(String placementName);

    // Interstitial native implementations
    private static native void nativeOnInterstitialVideoAdReady();

    private static native void nativeOnInterstitialAdLoadFailed();

    private static native void nativeOnInterstitialAdClosed();

    private static native void nativeOnInterstitialAdShowFailed();
}
