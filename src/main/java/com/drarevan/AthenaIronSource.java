/*
 * Connects the IronSource SDK to the activity lifecycle. One static broadcast receiver is
 * registered once and released on unregister, and resume and pause are forwarded to IronSource.
 */
package com.drarevan;

import android.app.Activity;

import com.ironsource.mediationsdk.IronSource;

public class AthenaIronSource {

    /**
     * Shared by every caller. Null means nothing is registered, so repeated register calls do
     * nothing until unregister clears it.
     */
    private static IronSourceBroadcastReceiver receiver = null;

    public static
    void register(Activity activity){
        if (receiver == null){
            receiver = new IronSourceBroadcastReceiver(activity);
            receiver.register(activity);
        }
    }

    public static
    void unregister(Activity activity){
        if (receiver != null){
            receiver.unregister(activity);
            receiver = null;
        }
    }


    public static
    void onResume(Activity activity){
        IronSource.onResume(activity);
    }

    public static
    void onPause(Activity activity){
        IronSource.onPause(activity);
    }
}
