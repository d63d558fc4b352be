/*
 * Drives the ad receiver through its "drarevan.ironsource." broadcasts and checks what reaches
 * native code. Commands before SETUP, and until the setup thread finishes, are dropped. After
 * that, a rewarded ad reports its reward and close, and an interstitial shows only after a load.
 */
package com.drarevan;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import shadows.NativeCalls;

@RunWith(RobolectricTestRunner.class)
public class IronSourceTest extends GameActivityTest {
    /**
     * Runs the main looper after sending so the receiver handles the broadcast before the test
     * goes on.
     */
    private void send(String action, String placement) {
        activity.sendBroadcast(new Intent("drarevan.ironsource." + action)
                .putExtra("appKey", "app-key-1").putExtra("placementName", placement));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void showsAdsAfterSetupAndReportsToNativeCode() throws Exception {
        send("SHOW_AD", "DoubleCoins");
        send("LOAD_INTERSTITIAL", null);
        assertEquals("[]", NativeCalls.calls.toString());

        send("SETUP", null);
        assertEquals("nativeOnRewardedVideoAdAvailabilityChanged[true]",
                NativeCalls.await("nativeOnRewardedVideoAdAvailabilityChanged"));
        // Commands are dropped until the setup thread has finished.
        for (int i = 0; i < 500 && !NativeCalls.calls.toString().contains("AdClosed"); i++) {
            Thread.sleep(10);
            send("SHOW_AD", "DoubleCoins");
        }
        NativeCalls.calls.clear();
        send("SHOW_AD", "DoubleCoins");
        send("SHOW_INTERSTITIAL", "LevelEnd");
        send("LOAD_INTERSTITIAL", null);
        send("SHOW_INTERSTITIAL", "LevelEnd");
        send("SHOW_INTERSTITIAL", "LevelEnd");
        // The first interstitial fails without a load; after a load it is ready and closes when
        // shown, and a second show fails again.
        assertEquals("[nativeOnRewardedVideoAdRewarded[DoubleCoins], nativeOnRewardedVideoAdClosed[], "
                + "nativeOnInterstitialAdShowFailed[], nativeOnInterstitialVideoAdReady[], "
                + "nativeOnInterstitialAdClosed[], nativeOnInterstitialAdShowFailed[]]", NativeCalls.calls.toString());
    }
}
