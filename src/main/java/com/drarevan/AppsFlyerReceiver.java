/*
 * Receives broadcasts that drive the AppsFlyer SDK. The setup action starts tracking with a dev
 * key and sets the customer user id. The track action turns a JSON object string into a map of
 * event fields and sends it as a named in-app event. Any other action is ignored.
 */
package com.drarevan;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class AppsFlyerReceiver extends BroadcastReceiver {
    private static final String INTENT_SETUP = "drarevan.appsflyer.SETUP";
    private static final String INTENT_SEND_TRACK = "drarevan.appsflyer.SEND_TRACK";
    private static final String EXTRA_DEV_KEY = "devKey";
    private static final String EXTRA_USER_ID = "userId";
    private static final String EXTRA_TRACK_NAME = "trackName";
    private static final String EXTRA_TRACK_DATA = "trackData";
    private static final String TAG = "AppsFlyer";

    //region BroadcastReceiver
    @Override
    public void onReceive(Context context, Intent intent) {
        // Switching on a String means a broadcast with a null action throws NullPointerException
        // here.
        switch (intent.getAction()) {
            case INTENT_SETUP:
                setup(context, intent);
                break;

            case INTENT_SEND_TRACK:
                sendTrack(context, intent);
                break;

            default:
                break;
        }
    }
    //endregion

    //region Implementation
    private void setup(Context context, Intent intent) {
        String devKey = intent.getStringExtra(EXTRA_DEV_KEY);
        String userId = intent.getStringExtra(EXTRA_USER_ID);
        Application application = (Application)context.getApplicationContext();
        // The application context is cast to Application because startTracking takes the
        // Application and the dev key from the extra.
        AppsFlyerLib.getInstance().startTracking(application, devKey);
        AppsFlyerLib.getInstance().setCustomerUserId(userId);
    }

    private void sendTrack(Context context, Intent intent) {
        String eventName = intent.getStringExtra(EXTRA_TRACK_NAME);
        String eventData = intent.getStringExtra(EXTRA_TRACK_DATA);

        try {
            HashMap<String, Object> eventFields = new HashMap<>();
            // An empty string sends the event with an empty field map. A missing extra (null)
            // throws NullPointerException here, which the catch below logs, and no event is sent.
            if (!eventData.isEmpty()) {
                JSONObject json = new JSONObject(eventData);
                Iterator<String> keys = json.keys();
                while(keys.hasNext()) {
                    String key = keys.next();
                    // Values keep the types JSONObject parsed them into. For example, {"level":3}
                    // puts an Integer 3 under "level", while nested objects and arrays stay
                    // JSONObject and JSONArray.
                    Object o = json.get(key);
                    eventFields.put(key, o);
                }
            }

            Log.d(TAG, "Sending event '" + eventName + "' with data '" + eventData + "'");
            AppsFlyerLib.getInstance().trackEvent(context, eventName, eventFields);
        }catch(Exception ex){
            Log.w(TAG, "Tracking event '" + eventName + "' with data '" + eventData + "' failed! ", ex);
        }
    }
    //endregion
}
