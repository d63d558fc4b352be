/*
 * Registers HockeyApp crash reporting for the given activity, with a new listener built around it,
 * and runs on every resume of AthenaNativeActivity.
 */
package com.drarevan;

import android.app.Activity;

import net.hockeyapp.android.CrashManager;

public class AthenaCrashManager {
    public
    static
    void onResume(Activity activity) {
        AthenaCrashManagerListener listener = new AthenaCrashManagerListener(activity);
        CrashManager.register(activity, listener);
    }
}
