/*
 * Stand-in for Google Play's billing service, for a host without the store. It answers unpaid:
 * billing is supported, every SKU asked for has details, nothing is owned, and the buy flow's
 * answer (the extras of the BUY_INTENT it hands out) is a cancelled purchase.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class InAppBillingServiceStandIn extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;

    public InAppBillingServiceStandIn(Context context) {
        this.context = context;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        try {
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                details.add(new JSONObject().put("productId", sku).put("type", type).toString());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = response(RESULT_OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0,
                buyAnswer(sku, type, developerPayload), PendingIntent.FLAG_UPDATE_CURRENT));
        return result;
    }

    /**
     * What the buy flow hands back as the activity result's data.
     */
    protected Intent buyAnswer(String sku, String type, String developerPayload) {
        return new Intent().putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return RESULT_ITEM_NOT_OWNED;
    }

    protected static Bundle response(int responseCode) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", responseCode);
        return result;
    }
}
