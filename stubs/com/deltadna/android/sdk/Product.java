/*
 * Replacement for the DeltaDNA SDK's currency conversion: an amount in a currency's minor units,
 * with the digits read from the app's res/raw/iso_4217 (lines of code and minor units).
 */
package com.deltadna.android.sdk;

import android.util.Log;

import com.drarevan.deltadna.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Product {
    public static int convertCurrency(DDNA ddna, String code, float amount) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                ddna.configuration.application.getResources().openRawResource(R.raw.iso_4217), "UTF-8"))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] entry = line.trim().split("\\s+");
                if (entry[0].equals(code)) {
                    return Math.round(amount * (float) Math.pow(10, Integer.parseInt(entry[1])));
                }
            }
        } catch (IOException e) {
            Log.w("DDNA", "Reading the currency list failed", e);
            return 0;
        }
        Log.w("DDNA", "Unknown currency code " + code);
        return 0;
    }
}
