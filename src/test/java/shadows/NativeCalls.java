/*
 * Robolectric shadows replace the app's native engine methods and the AppsFlyer and Play services
 * calls with recorders. Each recorder writes to one static list, formatted as the name followed by
 * the bracketed arguments. Tests clear the list, trigger app code, then compare calls.toString()
 * or use await for calls that need looper work or come from other threads. Each shadow of a
 * receiver or activity extends the matching Robolectric shadow, so the rest of that class's
 * shadowed behavior stays in place.
 */
package shadows;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.appsflyer.AppsFlyerLib;
import com.drarevan.AthenaAlertDialog;
import com.drarevan.AthenaCrashManagerListener;
import com.drarevan.AthenaNativeActivity;
import com.drarevan.DeltaDNAReceiver;
import com.drarevan.IronSourceBroadcastReceiver;
import com.drarevan.SoftKeyboard;
import com.drarevan.WebViewActivity;
import com.drarevan.inappbilling.BillingProcessor;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Records what the app hands to the native engine (libmain.so is not loaded under Robolectric),
 * and to the hosts that are missing here: Google Play services and AppsFlyer's servers.
 */
public class NativeCalls {
    /**
     * Static and shared by every test in the process, so each test clears it first. It is
     * synchronized because recorders can run on other threads.
     */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    static void record(String name, Object... args) {
        // deepToString expands arrays, so nativeOnSkuDetailsReceived(0, {"a"}) is recorded as
        // nativeOnSkuDetailsReceived[0, [a]].
        calls.add(name + Arrays.deepToString(args));
    }

    /** Runs the main looper until a call starting with prefix arrives, for work done on other threads. */
    public static String await(String prefix) throws InterruptedException {
        // Runs up to 500 rounds of looper idling and a 10 ms sleep, about five seconds, before
        // failing with the calls seen so far.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            // Iterating a synchronizedList needs its lock held; otherwise a recorder adding from
            // another thread could cause ConcurrentModificationException.
            synchronized (calls) {
                for (String call : calls) {
                    // Returns the first match in the list, including one recorded before await was
                    // called, which is why tests clear first.
                    if (call.startsWith(prefix)) {
                        return call;
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no native call " + prefix + " in " + calls);
    }

    @Implements(AthenaNativeActivity.class)
    public static class NativeActivity extends ShadowNativeActivity {
        @Implementation
        protected static void nativeOnActivityResult(Activity context, int requestCode, int resultCode, Intent data) {
            // Records only the two codes; the data Intent is not recorded.
            record("nativeOnActivityResult", requestCode, resultCode);
        }
    }

    @Implements(AthenaCrashManagerListener.class)
    public static class CrashListener {
        @Implementation
        protected static String nativeCollectLastUserstateString(Activity activity) {
            record("nativeCollectLastUserstateString", activity != null);
            // Returns a fixed user state for the crash report; the boolean records whether an
            // activity was passed.
            return "level 7, 120 coins";
        }
    }

    @Implements(AthenaAlertDialog.class)
    public static class AlertDialog {
        @Implementation
        protected static void nativeOnMessageBoxClosed(String callbackCookie) {
            record("nativeOnMessageBoxClosed", callbackCookie);
        }
    }

    @Implements(WebViewActivity.class)
    public static class WebView extends ShadowActivity {
        @Implementation
        protected static void nativeOnLoginFinished(String url) {
            record("nativeOnLoginFinished", url);
        }

        @Implementation
        protected static void nativeOnViewDismissed() {
            record("nativeOnViewDismissed");
        }
    }

    @Implements(SoftKeyboard.class)
    public static class Keyboard {
        @Implementation
        protected static void DispatchSoftKeyboardEvent(int keyCode, int unicode) {
            record("DispatchSoftKeyboardEvent", keyCode, unicode);
        }
    }

    @Implements(DeltaDNAReceiver.class)
    public static class DeltaDNA extends ShadowBroadcastReceiver {
        @Implementation
        protected static void OnEngagementResponseReceived(String jsonString) {
            record("OnEngagementResponseReceived", jsonString);
        }
    }

    @Implements(IronSourceBroadcastReceiver.class)
    public static class IronSource extends ShadowBroadcastReceiver {
        @Implementation
        protected static void nativeOnRewardedVideoAdAvailabilityChanged(boolean available) {
            record("nativeOnRewardedVideoAdAvailabilityChanged", available);
        }

        @Implementation
        protected static void nativeOnRewardedVideoAdClosed() {
            record("nativeOnRewardedVideoAdClosed");
        }

        @Implementation
        protected static void nativeOnRewardedVideoAdRewarded(String placementName) {
            record("nativeOnRewardedVideoAdRewarded", placementName);
        }

        @Implementation
        protected static void nativeOnRewardedVideoAdShowFailed(int errorCode, String errorMessage) {
            record("nativeOnRewardedVideoAdShowFailed", errorCode, errorMessage);
        }

        @Implementation
        protected static void nativeOnInterstitialVideoAdReady() {
            record("nativeOnInterstitialVideoAdReady");
        }

        @Implementation
        protected static void nativeOnInterstitialAdLoadFailed() {
            record("nativeOnInterstitialAdLoadFailed");
        }

        @Implementation
        protected static void nativeOnInterstitialAdClosed() {
            record("nativeOnInterstitialAdClosed");
        }

        @Implementation
        protected static void nativeOnInterstitialAdShowFailed() {
            record("nativeOnInterstitialAdShowFailed");
        }
    }

    @Implements(BillingProcessor.class)
    public static class Billing extends ShadowBroadcastReceiver {
        @Implementation
        protected static void nativeOnSetupFinished(int responseCode) {
            record("nativeOnSetupFinished", responseCode);
        }

        @Implementation
        protected static void nativeOnSkuDetailsReceived(int responseCode, String[] skuDetails) {
            record("nativeOnSkuDetailsReceived", responseCode, skuDetails);
        }

        @Implementation
        protected static void nativeOnPurchasesReceived(int responseCode, String[] receipts, String[] signatures) {
            record("nativeOnPurchasesReceived", responseCode, receipts, signatures);
        }

        @Implementation
        protected static void nativeOnPurchaseFinished(int responseCode, boolean verified, String receipt, String signature) {
            record("nativeOnPurchaseFinished", responseCode, verified, receipt, signature);
        }

        @Implementation
        protected static void nativeOnConsumeFinished(int responseCode, String purchaseToken) {
            record("nativeOnConsumeFinished", responseCode, purchaseToken);
        }
    }

    /** Play services are absent under Robolectric; a fixed advertising id stands in. */
    @Implements(AdvertisingIdClient.class)
    public static class AdvertisingId {
        @Implementation
        public static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
            // Returns a fixed id with limit-ad-tracking off.
            return new AdvertisingIdClient.Info("38400000-8cf0-11bd-b23e-10b96e40000d", false);
        }
    }

    /** Keeps AppsFlyer off its servers and shows what the app hands it. */
    @Implements(AppsFlyerLib.class)
    public static class AppsFlyer {
        /**
         * These are instance methods, so every AppsFlyerLib object records its calls instead of
         * reaching the network.
         */
        @Implementation
        public void startTracking(Application application, String devKey) {
            record("startTracking", devKey);
        }

        @Implementation
        public void setCustomerUserId(String userId) {
            record("setCustomerUserId", userId);
        }

        @Implementation
        public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
            // Copying into a TreeMap sorts the keys, so the recorded text doesn't depend on the
            // order of the app's map.
            record("trackEvent", eventName, new java.util.TreeMap<String, Object>(eventValues));
        }
    }
}
