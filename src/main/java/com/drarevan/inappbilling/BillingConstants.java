/*
 * Named values for Google Play's In-app Billing version 3 interface: the API version and item type
 * sent with each request, some of its response codes, the bundle keys of its requests and replies,
 * and a lookup that turns a response code into text for log messages.
 */
package com.drarevan.inappbilling;

/**
 * Response codes and bundle keys of Google Play's In-app Billing version 3 service.
 */
public class BillingConstants {

    public static final int API_VERSION = 3;

    public static final String ITEM_TYPE_INAPP = "inapp";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    public static final String DETAILS_LIST = "DETAILS_LIST";
    public static final String BUY_INTENT = "BUY_INTENT";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    /**
     * Descriptions of the response codes 0 to 8, in order.
     */
    private static final String[] RESPONSE_DESCRIPTIONS = {
            "OK",
            "User canceled",
            "Service unavailable",
            "Billing unavailable",
            "Item unavailable",
            "Developer error",
            "Error",
            "Item already owned",
            "Item not owned"
    };

    /**
     * Response codes index the description array directly, so code 7 gives "Item already owned".
     * Anything outside 0 to 8, such as -1 or 9, gives "Unknown response code" and never indexes
     * out of bounds.
     */
    public static String getResponseDescription(int responseCode) {
        if (responseCode < 0 || responseCode >= RESPONSE_DESCRIPTIONS.length) {
            return "Unknown response code";
        }
        return RESPONSE_DESCRIPTIONS[responseCode];
    }
}
