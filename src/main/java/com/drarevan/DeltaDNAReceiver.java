/*
 * Bridges broadcast intents to the DDNA analytics SDK: onReceive dispatches on the action string
 * to setup, event tracking, engagement requests or shutdown, and each handler reads its parameters
 * from intent extras. SETUP must arrive before the other actions, because they all go through
 * DDNA.instance(). Two flags let initialisation happen once per receiver object while still
 * allowing the SDK to be stopped and started again. Engagement results arrive asynchronously
 * through an inner listener, which passes the response JSON to a native method.
 */
package com.drarevan;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.deltadna.android.sdk.DDNA;
import com.deltadna.android.sdk.Engagement;
import com.deltadna.android.sdk.Event;
import com.deltadna.android.sdk.Product;
import com.deltadna.android.sdk.listeners.EngageListener;

import java.util.Iterator;

import org.json.JSONObject;

public class DeltaDNAReceiver extends BroadcastReceiver {

    private static final String TAG = "DeltaDNA";

    private static final String EXTRA_ENVIRONMENT_KEY = "environmentKey";
    private static final String EXTRA_COLLECT_URL = "collectURL";
    private static final String EXTRA_ENGAGE_URL = "engageURL";
    private static final String EXTRA_USER_ID = "userID";
    private static final String EXTRA_VERSION = "version";
    private static final String EXTRA_HASH = "hash";
    private static final String EXTRA_TRACK_NAME = "trackName";
    private static final String EXTRA_TRACK_DATA = "trackData";

    private static final String INTENT_DESTROY = "drarevan.deltadna.DESTROY";
    private static final String INTENT_REQUEST_ENGAGEMENT = "drarevan.deltadna.REQUEST_ENGAGEMENT";
    private static final String INTENT_SEND_TRACK = "drarevan.deltadna.SEND_TRACK";
    private static final String INTENT_SETUP = "drarevan.deltadna.SETUP";

    /**
     * isInitialized guards the one-time DDNA.initialise call. isRunning records whether startSdk
     * has been called since the last stop, so a DESTROY followed by SETUP restarts the SDK without
     * initialising it again.
     */
    private boolean isInitialized = false;
    private boolean isRunning = false;

    /**
     * Both steps take their values from the SETUP intent. If a repeated SETUP arrives while the
     * SDK is running, its extras are ignored entirely, including a different user id.
     */
    private void setup(Context context, Intent intent) {
        if (!this.isInitialized) {
            // Prevents initializing multiple times.
            this.isInitialized = true;

            // The SDK configuration needs the Application, so the receiver's context is widened to
            // its application context before the cast.
            final Application app = (Application) context.getApplicationContext();
            final String envKey = intent.getStringExtra(DeltaDNAReceiver.EXTRA_ENVIRONMENT_KEY);
            final String collectUrl = intent.getStringExtra(DeltaDNAReceiver.EXTRA_COLLECT_URL);
            final String engageUrl = intent.getStringExtra(DeltaDNAReceiver.EXTRA_ENGAGE_URL);

            final DDNA.Configuration configuration =
                    new DDNA.Configuration(app, envKey, collectUrl, engageUrl);

            // Client version and hash secret are optional extras; when they are absent, the
            // configuration is left as constructed.
            if (intent.hasExtra(DeltaDNAReceiver.EXTRA_VERSION)) {
                configuration.clientVersion(intent.getStringExtra(DeltaDNAReceiver.EXTRA_VERSION));
            }

            if (intent.hasExtra(DeltaDNAReceiver.EXTRA_HASH)) {
                configuration.hashSecret(intent.getStringExtra(DeltaDNAReceiver.EXTRA_HASH));
            }

            // Intialise with the configuration.
            DDNA.initialise(configuration);
        }

        // The user id is read here rather than in the initialisation block, so a restart after
        // DESTROY starts under the user id carried by the new SETUP intent.
        if (!this.isRunning) {
            // Start the SDK only if we are not already running.
            this.isRunning = true;
            String user = intent.getStringExtra(DeltaDNAReceiver.EXTRA_USER_ID);
            DDNA.instance().startSdk(user);
        }
    }

    /**
     * Builds an event named by trackName and copies every top-level key of the trackData JSON
     * object into it as a parameter. Example: trackData {"level":3,"mode":"pvp"} gives params
     * level=3 and mode="pvp"; an empty string records the event with no params.
     */
    private void sendTrack(Intent intent) {
        final String eventName = intent.getStringExtra(DeltaDNAReceiver.EXTRA_TRACK_NAME);
        final String eventData = intent.getStringExtra(DeltaDNAReceiver.EXTRA_TRACK_DATA);
        try {
            // Create a base event with the provided name.
            Event event = new Event(eventName);
            // A missing trackData extra makes this call throw. Like malformed JSON or an SDK
            // failure, that lands in the catch below, which only logs, so the event is dropped.
            if (!eventData.isEmpty()) {
                JSONObject json = new JSONObject(eventData);
                Iterator<String> it = json.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    // Values keep their JSON types, so nested objects and arrays are passed to
                    // putParam as JSONObject and JSONArray rather than being flattened.
                    Object value = json.get(key);
                    event.putParam(key, value);
                }
            }

            Log.d(DeltaDNAReceiver.TAG, "Sending track: " + event);

            // Send the event to the DDNA servers.
            DDNA.instance().recordEvent(event);
        } catch (Exception ex) {
            Log.w(DeltaDNAReceiver.TAG,
                    "Tracking event '" + eventName + "' with data '" + eventData + "' failed! ",
                    ex);
        }
    }

    /**
     * Uses the same parsing as sendTrack, but the params go on an Engagement. The result is not
     * returned; it arrives later on a new EngagementResponseListener.
     */
    private void requestEngagement(Intent intent) {
        // Engagements are read from the same extras as tracks.
        final String eventName = intent.getStringExtra(DeltaDNAReceiver.EXTRA_TRACK_NAME);
        final String eventData = intent.getStringExtra(DeltaDNAReceiver.EXTRA_TRACK_DATA);
        try {
            // Create a base engagement with the provided name.
            Engagement engagement = new Engagement(eventName);
            if (!eventData.isEmpty()) {
                JSONObject json = new JSONObject(eventData);
                Iterator<String> it = json.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    Object value = json.get(key);
                    engagement.putParam(key, value);
                }
            }

            Log.d(DeltaDNAReceiver.TAG, "Requesting engagement: " + engagement);

            // Send the request to the DDNA servers.
            DDNA.instance().requestEngagement(engagement, new EngagementResponseListener());
        } catch (Exception ex) {
            Log.w(DeltaDNAReceiver.TAG,
                    "Requesting engagement '" + eventName + "' with data '" + eventData + "' failed!",
                    ex);
        }
    }

    /**
     * Stops the SDK but leaves isInitialized set, so the next SETUP only calls startSdk.
     * DDNA.instance() is used directly, so setup must have run first.
     */
    private void destroy() {
        DDNA.instance().stopSdk();
        this.isRunning = false;
    }

    /**
     * Static helper that uses no receiver state: it passes the code and amount straight to
     * Product.convertCurrency with the shared DDNA instance, so it relies on setup having
     * initialised the SDK.
     */
    public static int convertCurrency(final String inCurrencyCode,
                                      final float inCurrencyAmount) {
        return Product.convertCurrency(DDNA.instance(), inCurrencyCode, inCurrencyAmount);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Actions not listed fall to the default branch and are ignored.
        switch (intent.getAction()) {
            case DeltaDNAReceiver.INTENT_SETUP:
                this.setup(context, intent);
                break;

            case DeltaDNAReceiver.INTENT_SEND_TRACK:
                this.sendTrack(intent);
                break;

            case DeltaDNAReceiver.INTENT_REQUEST_ENGAGEMENT:
                this.requestEngagement(intent);
                break;

            case DeltaDNAReceiver.INTENT_DESTROY:
                this.destroy();
                break;

            default:
                break;
        }
    }

    /**
     * Only a successful engagement reaches native code; unsuccessful responses and errors passed
     * to onError are only logged.
     */
    private class EngagementResponseListener implements EngageListener<Engagement> {
        @Override
        public void onCompleted(Engagement engagement) {
            if (engagement.isSuccessful()) {
                // The response is serialised back to a JSON string, so native code receives plain
                // text.
                final String jsonString = engagement.getJson().toString();
                Log.d(DeltaDNAReceiver.TAG, "Engagement " + engagement + " returned result: " + jsonString);
                OnEngagementResponseReceived(jsonString);
            } else {
                Log.w(DeltaDNAReceiver.TAG, "Engagement request " + engagement + " resulted in error: " + engagement.getError());
            }
        }

        @Override
        public void onError(Throwable throwable) {
            Log.w(DeltaDNAReceiver.TAG, "Engagement request failed with " + throwable);
        }
    }

    /**
     * Implemented in native code; receives the engagement response as a JSON string.
     */
    private static native void OnEngagementResponseReceived(String jsonString);
}
