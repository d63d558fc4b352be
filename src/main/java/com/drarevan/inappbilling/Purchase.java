/*
 * Holds one purchase as the store returns it: the raw receipt JSON and its signature, with SKU,
 * purchase token and developer payload read out of the receipt once at construction. It is
 * Serializable so it can ride in a broadcast extra between billing steps.
 */
package com.drarevan.inappbilling;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A purchase as the store reports it: the receipt JSON and its signature.
 */
public class Purchase implements Serializable {

    private final String receipt;
    private final String signature;
    private final String sku;
    private final String token;
    private final String payload;

    public Purchase(String receipt, String signature) throws JSONException {
        // Parsed before any field is set, so invalid JSON throws and no object is made.
        JSONObject json = new JSONObject(receipt);
        this.receipt = receipt;
        this.signature = signature;
        // optString gives an empty string, not null, when a key is missing.
        this.sku = json.optString("productId");
        this.token = json.optString("purchaseToken");
        this.payload = json.optString("developerPayload");
    }

    public String getReceipt() {
        return receipt;
    }

    public String getSignature() {
        return signature;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getPayload() {
        return payload;
    }
}
