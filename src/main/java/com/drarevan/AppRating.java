/*
 * Opens this app's store listing so the user can rate it. It first tries a market: URI for an
 * installed store app, and if no activity handles that, it opens the matching Play Store web page
 * in a browser.
 */
package com.drarevan;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class AppRating {

    private static final String TAG = "AppRating";

    public static void RateApp(Activity activity) {
        final String appPackageName = activity.getPackageName();
        final String appPathData = "details?id=" + appPackageName + "&reviewId=0";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + appPathData));
        // NO_HISTORY keeps the store out of the history stack once the user leaves it, and
        // MULTIPLE_TASK with NEW_DOCUMENT opens it as a separate task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "Couldn't open market, opening browser instead.");
            // If this fallback also finds no handler, its ActivityNotFoundException is not caught
            // and reaches the caller.
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(GOOGLE_PLAY_URL + appPathData)));
        }
    }

    private static final String GOOGLE_PLAY_URL = "https://play.google.com/store/apps/";
}
