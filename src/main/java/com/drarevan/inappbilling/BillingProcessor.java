/*
 * Connects game code to Google Play's billing service through broadcasts. Each BillingIntents
 * action arriving at onReceive runs one step: bind and check support, fetch SKU details, page
 * through owned purchases, start a buy flow, finish a purchase or consume one. Each step ends in
 * exactly one static native callback with a response code. A purchase runs in two halves: purchase
 * starts the store's buy intent, the activity's result comes back through handleActivityResult,
 * and that result is broadcast again as PURCHASED_SKU, either at once or after an external
 * security check, so purchased reports it. The service field and the in-progress flag are the
 * state these steps share.
 */
package com.drarevan.inappbilling;

import static com.drarevan.inappbilling.BillingConstants.*;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Takes the billing broadcasts of BillingIntents, talks to Google Play's billing service and
 * reports the results to native code.
 */
public class BillingProcessor extends BroadcastReceiver {

    /**
     * Request code of the store's buy flow. Activity results with it are billing's own.
     */
    private static final int PURCHASE_REQUEST_CODE = 10001;
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String STORE_PACKAGE = "com.android.vending";

    /**
     * Used for package name, binding, broadcasts and the buy flow; dispose sets it to null, so no
     * step may run after dispose.
     */
    private Activity activity;
    /**
     * Kept so unbind can release the current binding; null when nothing is bound.
     */
    private ServiceConnection serviceConnection = null;
    /**
     * Set only while the service is bound and supports in-app billing.
     */
    private IInAppBillingService service = null;
    /**
     * Set by each SETUP broadcast; decides whether a finished buy flow goes through
     * ExternalSecurityCheckTask or is reported as verified straight away.
     */
    private boolean useExternalSecurityCheck = false;
    /**
     * Set by startPurchase and cleared only in purchaseFinished, so at most one buy flow is
     * running; it stays set through the external security check until PURCHASED_SKU arrives.
     */
    private boolean purchaseInProgress = false;

    public BillingProcessor(Activity activity) {
        this.activity = activity;
    }

    /**
     * Listens for every action onReceive handles, including PURCHASED_SKU, which this class
     * broadcasts itself at the end of the buy flow.
     */
    public void register(Activity activity) {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BillingIntents.SETUP);
        intentFilter.addAction(BillingIntents.REQUEST_SKUS);
        intentFilter.addAction(BillingIntents.REQUEST_PURCHASES);
        intentFilter.addAction(BillingIntents.PURCHASE_SKU);
        intentFilter.addAction(BillingIntents.PURCHASED_SKU);
        intentFilter.addAction(BillingIntents.CONSUME_SKU);
        intentFilter.addAction(BillingIntents.PURCHASES_UPDATED);
        activity.registerReceiver(this, intentFilter);
    }

    /**
     * Stops broadcasts only; the service binding stays until dispose.
     */
    public void unregister(Activity activity) {
        activity.unregisterReceiver(this);
    }

    /**
     * Unbinds before clearing activity, because unbind needs the activity to call unbindService.
     */
    public void dispose() {
        unbind();
        activity = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both an explicit purchase request and the store's update notice lead to a full reload of
        // owned purchases; actions not listed are ignored.
        switch (intent.getAction()) {
            case BillingIntents.SETUP:
                setup(intent);
                break;
            case BillingIntents.REQUEST_SKUS:
                requestSkus(intent);
                break;
            case BillingIntents.REQUEST_PURCHASES:
            case BillingIntents.PURCHASES_UPDATED:
                requestPurchases(intent);
                break;
            case BillingIntents.PURCHASE_SKU:
                purchase(intent);
                break;
            case BillingIntents.PURCHASED_SKU:
                purchased(intent);
                break;
            case BillingIntents.CONSUME_SKU:
                consume(intent);
                break;
        }
    }

    /**
     * Returns false for results that are not the store's buy flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // PURCHASE_REQUEST_CODE is the code purchase passes to startIntentSenderForResult, so only
        // those results are billing's.
        if (requestCode != PURCHASE_REQUEST_CODE) {
            return false;
        }
        // A missing intent counts as an error, while an intent without a response code counts as
        // OK. Example: data holding code 0 but resultCode RESULT_CANCELED becomes code 1, user
        // canceled, and is reported as a failure.
        int response = (data == null) ? BILLING_RESPONSE_RESULT_ERROR
                : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        if (response == BILLING_RESPONSE_RESULT_OK && resultCode != Activity.RESULT_OK) {
            response = BILLING_RESPONSE_RESULT_USER_CANCELED;
        }
        if (response != BILLING_RESPONSE_RESULT_OK) {
            BillingLog.error("Purchase failed.", response);
            purchaseFinished(response, false, null);
            return true;
        }
        try {
            // Throws JSONException when the purchase data is not valid JSON, which the catch below
            // reports as error code 6.
            Purchase purchase = new Purchase(data.getStringExtra(INAPP_PURCHASE_DATA),
                    data.getStringExtra(INAPP_DATA_SIGNATURE));
            if (useExternalSecurityCheck) {
                // The task sends PURCHASED_SKU with the security layer's verdict.
                new ExternalSecurityCheckTask(activity, purchase).execute();
            } else {
                // Sent to this same receiver, so purchased finishes the flow exactly as the
                // security check task's broadcast would.
                Intent purchasedIntent = new Intent(BillingIntents.PURCHASED_SKU);
                purchasedIntent.putExtra(BillingIntents.VERIFICATION_RESULT_EXTRA, true);
                purchasedIntent.putExtra(BillingIntents.PURCHASE_EXTRA, purchase);
                activity.sendBroadcast(purchasedIntent);
            }
        } catch (JSONException e) {
            BillingLog.error("Purchase data is not valid: " + e.getMessage());
            purchaseFinished(BILLING_RESPONSE_RESULT_ERROR, false, null);
        }
        return true;
    }

    private void setup(Intent intent) {
        // Defaults to no external check when the extra is missing.
        useExternalSecurityCheck = intent.getBooleanExtra(BillingIntents.USE_EXTERNAL_SECURITY_EXTRA, false);
        // A repeated SETUP drops the old binding and service first, so only one connection is ever
        // held.
        unbind();
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                IInAppBillingService connected = IInAppBillingService.Stub.asInterface(binder);
                // Stays billing unavailable when the binder gives no interface; a RemoteException
                // turns it into service unavailable.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (connected != null) {
                        response = connected.isBillingSupported(API_VERSION, activity.getPackageName(), ITEM_TYPE_INAPP);
                    }
                } catch (RemoteException e) {
                    BillingLog.error("Checking billing support failed: " + e.getMessage());
                    response = BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE;
                }
                // Billing is usable only when the store answers OK; any other answer leaves
                // service null, so later requests fail with service unavailable.
                service = (response == BILLING_RESPONSE_RESULT_OK) ? connected : null;
                setupFinished(response);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Later requests then fail through service() until a new SETUP reconnects.
                service = null;
            }
        };
        Intent serviceIntent = new Intent(BIND_ACTION);
        serviceIntent.setPackage(STORE_PACKAGE);
        // bindService returning false means no connection callback will come, so setup is reported
        // failed here and the unused connection dropped.
        if (!activity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            serviceConnection = null;
            setupFinished(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
        }
    }

    private void setupFinished(int response) {
        if (response != BILLING_RESPONSE_RESULT_OK) {
            BillingLog.error("In-app billing setup failed.", response);
        }
        // Native code gets the response for success and failure alike.
        nativeOnSetupFinished(response);
    }

    private void unbind() {
        if (serviceConnection != null) {
            activity.unbindService(serviceConnection);
            serviceConnection = null;
        }
        service = null;
    }

    /**
     * Turning a missing service into a RemoteException lets every caller handle "not set up" in
     * the same catch as a remote failure, keeping its initial service unavailable code. Example:
     * REQUEST_SKUS before setup reports code 2 with an empty array.
     */
    private IInAppBillingService service() throws RemoteException {
        if (service == null) {
            throw new RemoteException("In-app billing is not set up.");
        }
        return service;
    }

    private void requestSkus(Intent intent) {
        int response = BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE;
        // Starts empty so native code gets an empty array, never null, when the request fails.
        ArrayList<String> details = new ArrayList<String>();
        try {
            Bundle query = new Bundle();
            // The SKU id list and type come straight from the broadcast extras.
            query.putStringArrayList(ITEM_ID_LIST, intent.getStringArrayListExtra(BillingIntents.SKU_IDS_EXTRA));
            Bundle result = service().getSkuDetails(API_VERSION, activity.getPackageName(),
                    intent.getStringExtra(BillingIntents.SKU_TYPE_EXTRA), query);
            response = result.getInt(RESPONSE_CODE);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                details = result.getStringArrayList(DETAILS_LIST);
            }
        } catch (RemoteException e) {
            BillingLog.error("Requesting SKU details failed: " + e.getMessage());
        }
        BillingLog.debug("SKU details received.", response);
        nativeOnSkuDetailsReceived(response, details.toArray(new String[0]));
    }

    /**
     * Receipts and signatures are appended page by page in step, so index i of one array matches
     * index i of the other.
     */
    private void requestPurchases(Intent intent) {
        // PURCHASES_UPDATED from the store names no type.
        String type = intent.getStringExtra(BillingIntents.SKU_TYPE_EXTRA);
        if (type == null) {
            type = ITEM_TYPE_INAPP;
        }
        int response = BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE;
        ArrayList<String> receipts = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        try {
            // The store hands owned purchases out in pages linked by a continuation token.
            String continuationToken = null;
            do {
                Bundle owned = service().getPurchases(API_VERSION, activity.getPackageName(), type, continuationToken);
                response = owned.getInt(RESPONSE_CODE);
                // On a failing page the loop stops; receipts from earlier pages are still sent,
                // with the failing page's code.
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    break;
                }
                receipts.addAll(owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST));
                signatures.addAll(owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST));
                // A null token means the last page was read.
                continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
            } while (continuationToken != null);
        } catch (RemoteException e) {
            BillingLog.error("Requesting purchases failed: " + e.getMessage());
        }
        BillingLog.debug("Purchases received.", response);
        nativeOnPurchasesReceived(response, receipts.toArray(new String[0]), signatures.toArray(new String[0]));
    }

    private void purchase(Intent intent) {
        try {
            // Sets the in-progress flag before any remote call, so every path after this must end
            // in purchaseFinished or in the buy flow whose result clears it.
            startPurchase();
        } catch (IabAsyncInProgressException e) {
            // The pending purchase stays pending; only this request is refused.
            BillingLog.error(e.getMessage());
            nativeOnPurchaseFinished(BILLING_RESPONSE_RESULT_ERROR, false, null, null);
            return;
        }
        int response = BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE;
        try {
            Bundle buy = service().getBuyIntent(API_VERSION, activity.getPackageName(),
                    intent.getStringExtra(BillingIntents.SKU_ID_EXTRA),
                    intent.getStringExtra(BillingIntents.SKU_TYPE_EXTRA),
                    intent.getStringExtra(BillingIntents.PAYLOAD_EXTRA));
            response = buy.getInt(RESPONSE_CODE);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                // The store's answer comes back through handleActivityResult.
                PendingIntent buyIntent = buy.getParcelable(BUY_INTENT);
                // Empty fill-in intent and zero flags pass the store's intent through unchanged.
                activity.startIntentSenderForResult(buyIntent.getIntentSender(), PURCHASE_REQUEST_CODE,
                        new Intent(), 0, 0, 0);
                return;
            }
        } catch (RemoteException | IntentSender.SendIntentException e) {
            BillingLog.error("Starting the purchase failed: " + e.getMessage());
        }
        // Reached on a non-OK store answer and after an exception; purchaseFinished clears the
        // in-progress flag so a new purchase can start.
        BillingLog.error("Starting the purchase failed.", response);
        purchaseFinished(response, false, null);
    }

    private void startPurchase() throws IabAsyncInProgressException {
        if (purchaseInProgress) {
            throw new IabAsyncInProgressException("Can't start a purchase while another one is in progress.");
        }
        purchaseInProgress = true;
    }

    private void purchased(Intent intent) {
        // The Purchase travels as a Serializable extra, from handleActivityResult or the security
        // check task.
        Purchase purchase = (Purchase) intent.getSerializableExtra(BillingIntents.PURCHASE_EXTRA);
        // A missing verdict counts as not verified; the purchase is still reported with code OK
        // and the verdict passed along.
        boolean verified = intent.getBooleanExtra(BillingIntents.VERIFICATION_RESULT_EXTRA, false);
        if (!verified) {
            BillingLog.warn("Purchase of " + purchase.getSku() + " failed the security check.");
        }
        purchaseFinished(BILLING_RESPONSE_RESULT_OK, verified, purchase);
    }

    /**
     * The single place that ends a purchase: clears the flag, then reports; receipt and signature
     * are null when there is no purchase.
     */
    private void purchaseFinished(int response, boolean verified, Purchase purchase) {
        purchaseInProgress = false;
        nativeOnPurchaseFinished(response, verified,
                purchase == null ? null : purchase.getReceipt(),
                purchase == null ? null : purchase.getSignature());
    }

    /**
     * The token is echoed back with the result so native code can match the answer to its request.
     */
    private void consume(Intent intent) {
        String token = intent.getStringExtra(BillingIntents.PURCHASE_TOKEN_EXTRA);
        int response = BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE;
        try {
            // The store returns only a response code for a consume, not a bundle.
            response = service().consumePurchase(API_VERSION, activity.getPackageName(), token);
        } catch (RemoteException e) {
            BillingLog.error("Consuming failed: " + e.getMessage());
        }
        BillingLog.debug("Consume finished.", response);
        nativeOnConsumeFinished(response, token);
    }

    private static native void nativeOnSetupFinished(int responseCode);

    private static native void nativeOnSkuDetailsReceived(int responseCode, String[] skuDetails);

    private static native void nativeOnPurchasesReceived(int responseCode, String[] receipts, String[] signatures);

    private static native void nativeOnPurchaseFinished(int responseCode, boolean verified, String receipt,
                                                        String signature);

    private static native void nativeOnConsumeFinished(int responseCode, String purchaseToken);
}
