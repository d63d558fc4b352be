/*
 * Stand-in for the IronSource SDK's integration check: the stand-in has no ad networks to check.
 */
package com.ironsource.mediationsdk.integration;

import android.app.Activity;
import android.util.Log;

public class IntegrationHelper {
    public static void validateIntegration(Activity activity) {
        Log.i("IntegrationHelper", "IronSource stand-in: no ad network adapters to validate");
    }
}
