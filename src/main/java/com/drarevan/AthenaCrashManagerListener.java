/*
 * Configures HockeyApp crash handling. Reports are uploaded without asking the user, the status
 * callbacks only log, and each report's description comes from a native call that receives the
 * weakly held activity.
 */
package com.drarevan;

import android.app.Activity;
import android.util.Log;

import java.lang.ref.WeakReference;

import net.hockeyapp.android.CrashManagerListener;

public class AthenaCrashManagerListener extends CrashManagerListener {
    private final static String TAG = "AthenaCrashManager";
    /**
     * Held weakly so the registered listener does not keep the activity alive. get() can return
     * null after the activity is collected, and that null is passed to native code.
     */
    private WeakReference<Activity> activityReference;

    public AthenaCrashManagerListener(Activity activity) {
        super();
        activityReference = new WeakReference<Activity>(activity);
    }

    @Override
    public boolean shouldAutoUploadCrashes() {
        // Returning true sends found crash reports without asking the user for confirmation.
        return true;
    }

    @Override
    public void onCrashesSent() {
        Log.w(TAG, "onCrashesSent");
    }

    @Override
    public void onCrashesNotSent() {
        Log.w(TAG, "onCrashesNotSent");
    }

    @Override
    public void onNewCrashesFound() {
        Log.w(TAG, "onNewCrashesFound");
    }

    @Override
    public void onConfirmedCrashesFound() {
        Log.w(TAG, "onConfirmedCrashesFound");
    }

    @Override
    public String getDescription(){
        Log.w(TAG, "getDescription - before nativeCollectLastUserstateString");
        String description = nativeCollectLastUserstateString(activityReference.get());
        Log.w(TAG, "getDescription - after nativeCollectLastUserstateString");
        return description;
    }

    /**
     * Resolved through JNI, so the native library (AthenaNativeActivity loads "main" in its static
     * initializer) must be loaded before getDescription runs.
     */
    private static native String nativeCollectLastUserstateString(Activity activity);
}
