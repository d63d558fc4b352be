package com.drarevan.inappbilling;

/**
 * This class defines the action intents which are used in the communication 
 * between billing service and security layer.
 */
public class BillingIntents {

    /**
     * Intent used to signal that the set-up and initialization of the service has been finished.
     */
    public static final String SETUP = "drarevan.inappbilling.SETUP";

    /**
     * Intent used to signal that the purchases, receipts should be requested.
     */
    public static final String REQUEST_PURCHASES = "drarevan.inappbilling.REQUEST_PURCHASES";
    
    /**
     * Intent used to signal that the SKU details should be requested.
     */
    public static final String REQUEST_SKUS = "drarevan.inappbilling.REQUEST_SKUS";
    
    /**
     * Intent used to signal that the application wants to make a purchase.
     * @see PURCHASED_SKU
     */
    public static final String PURCHASE_SKU = "drarevan.inappbilling.PURCHASE_SKU";

    /**
     * Intent used to signal that the purchases have been updated.
     */
    public static final String PURCHASES_UPDATED = "com.android.vending.billing.PURCHASES_UPDATED";
    
    /**
     * Intent used to inform the application about the result of a purchase.
     * @see PURCHASE_SKU
     */
    static final String PURCHASED_SKU = "drarevan.inappbilling.PURCHASED_SKU";

    /**
     * Intent used to verify a purchase.
     * Intent will be send by the client to the security layer.
     * @see EXTERNAL_SECURITY_CHECK_FINISHED
     */
    static final String VERIFY_PURCHASE = "drarevan.inappbilling.VERIFY_PURCHASE";

    /**
     * Return the external verfication result.
     * Intent will be received by the client.
     * @see VERIFY_PURCHASE
     */
    public static final String EXTERNAL_SECURITY_CHECK_FINISHED = "drarevan.inappbilling.EXTERNAL_SECURITY_CHECK_FINISHED";

    /**
     * Will tell the the client to consume the consumable item. 
     */
    public static final String CONSUME_SKU = "drarevan.inappbilling.CONSUME_SKU";



    /**
     * Field SKU_ID_EXTRA is a extra field used to pass SKU ID.
     */
    static final String SKU_ID_EXTRA = "skuId";

    /**
     * Field SKU_IDS_EXTRA is a extra field used to pass the SKU IDs.
     */
    static final String SKU_IDS_EXTRA = "skuIds";

    /**
     * Field SKU_TYPE_EXTRA is a extra field used to pass the type of SKUs.
     */
    static final String SKU_TYPE_EXTRA = "skuType";
    
    /**
     * Field PAYLOAD_EXTRA is a extra field used to pass the the developer payload.
     */
    static final String PAYLOAD_EXTRA = "payload";
    
    /**
     * Field PURCHASE_EXTRA is a extra field used to pass the the purchase.
     */
    static final String PURCHASE_EXTRA = "purchase";
    
    /**
     * Field PURCHASE_TOKEN_EXTRA is a extra field used to pass the the purchase token.
     */
    static final String PURCHASE_TOKEN_EXTRA = "purchaseToken";
    
    /**
     * Field RECEIPT_EXTRA is a extra field used to pass the the receipt.
     */
    static final String RECEIPT_EXTRA = "receipt";
    
    /**
     * Verification result.
     */
    static final String VERIFICATION_RESULT_EXTRA = "verificationResult";
    
    /**
     * Whether the external security check is used.
     */
    static final String USE_EXTERNAL_SECURITY_EXTRA = "useExternalSecurityCheck";

    /**
     * Signature of the purchase.
     */
    static final String SIGNATURE_EXTRA = "signature";
}
