/*
 * Drives BillingProcessor with broadcasts and checks each call it makes to native code. An
 * InAppBillingServiceStandIn, registered for the store's BIND intent, plays the billing service,
 * and answerBuyFlow plays the purchase screen. The cases cover setup with no store, a store where
 * nothing was bought, and a paid store. A last case uses a paid store whose purchases an external
 * check judges over broadcasts.
 */
package com.drarevan.inappbilling;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

import shadows.NativeCalls;

@RunWith(RobolectricTestRunner.class)
public class BillingProcessorTest extends com.drarevan.GameActivityTest {
    /**
     * Token tok-1 is the one PaidStore accepts for consumption, and p-9 matches the payload that
     * purchase() sends.
     */
    private static final String RECEIPT = "{\"productId\":\"gold\",\"purchaseToken\":\"tok-1\",\"developerPayload\":\"p-9\"}";

    /** The store after the user has paid: its buy flow answers with a purchase that stays owned. */
    static class PaidStore extends InAppBillingServiceStandIn {
        PaidStore(Context context) {
            super(context);
        }

        @Override
        protected Intent buyAnswer(String sku, String type, String developerPayload) {
            return new Intent().putExtra("RESPONSE_CODE", 0)
                    .putExtra("INAPP_PURCHASE_DATA", RECEIPT).putExtra("INAPP_DATA_SIGNATURE", "sig");
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // response(0) comes from the base class; the two lists add one owned purchase with its
            // signature.
            Bundle owned = response(0);
            owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(Arrays.asList(RECEIPT)));
            owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(Arrays.asList("sig")));
            return owned;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            // Only tok-1 is consumed with 0; any other token gets 8, the item-not-owned code of
            // billing version 3.
            return purchaseToken.equals("tok-1") ? 0 : 8;
        }
    }

    private void send(Intent intent) {
        activity.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    /**
     * The binding must be in place before SETUP, which connects to the service. externalCheck
     * decides whether purchases are sent out for outside verification.
     */
    private void setUp(InAppBillingServiceStandIn store, boolean externalCheck) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "BillingService"), store);
        send(new Intent(BillingIntents.SETUP).putExtra(BillingIntents.USE_EXTERNAL_SECURITY_EXTRA, externalCheck));
    }

    private void purchase(String sku) {
        send(new Intent(BillingIntents.PURCHASE_SKU).putExtra(BillingIntents.SKU_ID_EXTRA, sku)
                .putExtra(BillingIntents.SKU_TYPE_EXTRA, "inapp").putExtra(BillingIntents.PAYLOAD_EXTRA, "p-9"));
    }

    /** Plays the store's buy screen: it runs the BUY_INTENT and hands its answer back as the result. */
    private void answerBuyFlow() {
        // The processor launched the BUY_INTENT through startIntentSenderForResult; sending it
        // starts the activity whose intent carries the store's answer.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        request.send();
        Intent answer = shadowOf(activity.getApplication()).getNextStartedActivity();
        // RESPONSE_CODE 0 maps to RESULT_OK. Any other code maps to RESULT_CANCELED, and so does a
        // missing code, read as 6.
        int resultCode = answer.getIntExtra("RESPONSE_CODE", 6) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        // The result is delivered under the request code the processor used, so it matches the
        // pending purchase.
        shadowOf(activity).callOnActivityResult(request.requestCode, resultCode, answer);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void withoutTheStoreBillingIsUnavailable() {
        // No service is bound, so setup reports 3 and the SKU request reports 2 with an empty
        // list.
        send(new Intent(BillingIntents.SETUP));
        send(new Intent(BillingIntents.REQUEST_SKUS).putStringArrayListExtra(BillingIntents.SKU_IDS_EXTRA,
                new ArrayList<String>(Arrays.asList("gold"))));
        assertEquals("[nativeOnSetupFinished[3], nativeOnSkuDetailsReceived[2, []]]", NativeCalls.calls.toString());
    }

    @Test
    public void unpaidStoreGivesDetailsNoPurchasesAndCancelledBuys() {
        setUp(new InAppBillingServiceStandIn(activity), false);
        send(new Intent(BillingIntents.REQUEST_SKUS).putExtra(BillingIntents.SKU_TYPE_EXTRA, "inapp")
                .putStringArrayListExtra(BillingIntents.SKU_IDS_EXTRA, new ArrayList<String>(Arrays.asList("gold", "gems"))));
        // With nothing bought, purchases come back empty, and consuming tok-1 then gets 8.
        send(new Intent(BillingIntents.REQUEST_PURCHASES).putExtra(BillingIntents.SKU_TYPE_EXTRA, "inapp"));
        send(new Intent(BillingIntents.CONSUME_SKU).putExtra(BillingIntents.PURCHASE_TOKEN_EXTRA, "tok-1"));
        // gems is asked for while gold's buy flow is still open and is refused at once with 6.
        // Answering gold's flow then reports 1 with no receipt or signature.
        purchase("gold");
        purchase("gems");
        answerBuyFlow();
        assertEquals("[nativeOnSetupFinished[0], "
                + "nativeOnSkuDetailsReceived[0, [{\"productId\":\"gold\",\"type\":\"inapp\"}, {\"productId\":\"gems\",\"type\":\"inapp\"}]], "
                + "nativeOnPurchasesReceived[0, [], []], nativeOnConsumeFinished[8, tok-1], "
                + "nativeOnPurchaseFinished[6, false, null, null], nativeOnPurchaseFinished[1, false, null, null]]",
                NativeCalls.calls.toString());
        // The cancelled purchase is no longer pending: the next one runs.
        NativeCalls.calls.clear();
        purchase("gems");
        answerBuyFlow();
        assertEquals("[nativeOnPurchaseFinished[1, false, null, null]]", NativeCalls.calls.toString());
    }

    @Test
    public void paidPurchaseWithoutExternalCheckIsReportedVerified() {
        setUp(new PaidStore(activity), false);
        purchase("gold");
        answerBuyFlow();
        // PURCHASES_UPDATED makes the processor read getPurchases again and pass its receipts and
        // signatures to native code.
        send(new Intent(BillingIntents.PURCHASES_UPDATED));
        send(new Intent(BillingIntents.CONSUME_SKU).putExtra(BillingIntents.PURCHASE_TOKEN_EXTRA, "tok-1"));
        // Without the external check, the purchase is reported with verified true.
        assertEquals("[nativeOnSetupFinished[0], nativeOnPurchaseFinished[0, true, " + RECEIPT + ", sig], "
                + "nativeOnPurchasesReceived[0, [" + RECEIPT + "], [sig]], nativeOnConsumeFinished[0, tok-1]]",
                NativeCalls.calls.toString());
    }

    @Test
    public void externalSecurityCheckDecidesThePurchase() throws Exception {
        setUp(new PaidStore(activity), true);
        // A one-element array lets the anonymous receiver read a verdict that the test changes
        // between purchases.
        final boolean[] verdict = {false};
        final ArrayList<String> verified = new ArrayList<String>();
        // The security layer: checks each purchase it is asked about and answers.
        activity.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The Purchase arrives serialized in the VERIFY_PURCHASE broadcast, with fields
                // parsed from RECEIPT plus the signature.
                Purchase purchase = (Purchase) intent.getSerializableExtra(BillingIntents.PURCHASE_EXTRA);
                verified.add(purchase.getSku() + " " + purchase.getToken() + " " + purchase.getPayload() + " " + purchase.getSignature());
                context.sendBroadcast(new Intent(BillingIntents.EXTERNAL_SECURITY_CHECK_FINISHED)
                        .putExtra(BillingIntents.VERIFICATION_RESULT_EXTRA, verdict[0]));
            }
        }, new IntentFilter(BillingIntents.VERIFY_PURCHASE));

        purchase("gold");
        answerBuyFlow();
        // await runs the looper until the answer has passed through both broadcasts. A false
        // verdict still reports code 0 and the receipt, but with verified false.
        assertEquals("nativeOnPurchaseFinished[0, false, " + RECEIPT + ", sig]", NativeCalls.await("nativeOnPurchaseFinished"));

        NativeCalls.calls.clear();
        verdict[0] = true;
        purchase("gold");
        answerBuyFlow();
        assertEquals("nativeOnPurchaseFinished[0, true, " + RECEIPT + ", sig]", NativeCalls.await("nativeOnPurchaseFinished"));
        // Both purchases went through the check with the sku, token, payload and signature taken
        // from the store's answer.
        assertEquals("[gold tok-1 p-9 sig, gold tok-1 p-9 sig]", verified.toString());
    }
}
