/*
 * Handles broadcast intents that set up the Zendesk support SDK and open its help center. SETUP
 * initialises the shared ZendeskConfig once per process, then sets an anonymous identity and sends
 * installation and player ids as user fields. SHOW_HELPCENTER needs both a completed SETUP and a
 * context given through setMainContext. It then applies the ticket custom fields from its own
 * intent and opens the support screen. All state is static, so every receiver instance shares it.
 */
package com.drarevan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.request.CustomField;
import com.zendesk.sdk.network.UserProvider;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.sdk.support.SupportActivity;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ZendeskReceiver extends BroadcastReceiver {
    private static final String TAG = "Zendesk";
    private static final String INTENT_SETUP = "drarevan.zendesk.SETUP";
    private static final String INTENT_SHOW_HELPCENTER = "drarevan.zendesk.SHOW_HELPCENTER";
    private static final String INTENT_DESTROY = "drarevan.zendesk.DESTROY";
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_APP_ID = "appId";
    private static final String EXTRA_CLIENT_ID = "clientId";
    private static final String EXTRA_PLAYER_ID = "playerId";
    private static final String EXTRA_INSTALLATION_ID = "installationId";
    private static final String EXTRA_NAME_ID = "nameId";
    private static final String EXTRA_CUSTOM_TICKET_FIELDS = "customTicketFields";

    /**
     * Static, so every receiver instance shares them; mainContext is the context used to launch
     * the support screen, not the context onReceive gets.
     */
    private static boolean isInitialized = false;
    private static Context mainContext = null;

    /**
     * Must be called before SHOW_HELPCENTER; the context stays referenced by the static field
     * until it is replaced.
     */
    public static void setMainContext(Context context) {
        mainContext = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Actions other than SETUP and SHOW_HELPCENTER are ignored.
        switch (intent.getAction()) {
            case INTENT_SETUP:
                this.setup(context, intent);
                break;
            case INTENT_SHOW_HELPCENTER:
                this.showHelpCenter(context, intent);
                break;
        }
    }

    public void onError() {

    }

    public void onSuccess() {

    }

    /**
     * The flag is set before init, so a later SETUP with different extras changes nothing,
     * including the identity and user fields.
     */
    private void setup(Context context, Intent intent) {
        if (!isInitialized) {
            isInitialized = true;
            final String appId = intent.getStringExtra(EXTRA_APP_ID);
            final String zendeskUrl = intent.getStringExtra(EXTRA_URL);
            final String oauthClientId = intent.getStringExtra(EXTRA_CLIENT_ID);

            ZendeskConfig.INSTANCE.init(context, zendeskUrl, appId, oauthClientId);

            setupCustomUserFields(context, intent);
        }
    }

    private void setupCustomUserFields(Context context, Intent intent) {
        String nameId = intent.getStringExtra(EXTRA_NAME_ID);
        String installationId = intent.getStringExtra(EXTRA_INSTALLATION_ID);
        String playerId = intent.getStringExtra(EXTRA_PLAYER_ID);

        // Only the name identifier goes on the anonymous identity; the other two ids are sent as
        // user fields below.
        Identity identity = new AnonymousIdentity.Builder()
                .withNameIdentifier(nameId)
                .build();

        ZendeskConfig.INSTANCE.setIdentity(identity);
        UserProvider provider = ZendeskConfig.INSTANCE.provider().userProvider();

        HashMap<String, String> userFields = new HashMap<String, String>();
        // The keys are fixed field names; a missing extra is stored as a null value.
        userFields.put("installation_id", installationId);
        userFields.put("player_id", playerId);

        // The update is asynchronous; failures are only logged and success is ignored.
        provider.setUserFields(userFields, new ZendeskCallback<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> stringStringMap) {
            }

            @Override
            public void onError(ErrorResponse errorResponse) {
                Log.e(TAG, "Error setting userFields: " + errorResponse.toString());
            }
        });
    }

    private void showHelpCenter(Context context, Intent intent) {
        if (!isInitialized) {
            Log.w(TAG, "Unable to start Zendesk support center, Zendesk was not initialized.");
            return;
        }

        // Custom fields are set just before the support screen opens, so they come from each
        // SHOW_HELPCENTER intent rather than from setup.
        if (mainContext != null) {
            setupCustomTicketFields(context, intent);
            (new SupportActivity.Builder()).show(mainContext);
        } else {
            Log.w(TAG, "Unable to start Zendesk support center, main context has not been set.");
        }
    }

    // The extra holds alternating field ids and values.
    private void setupCustomTicketFields(Context context, Intent intent) {
        ArrayList<String> customTicketsFieldsFromIntent = intent.getStringArrayListExtra(EXTRA_CUSTOM_TICKET_FIELDS);
        ArrayList<CustomField> customFields = new ArrayList<>();

        // Example: ["123", "foo", "456", "bar"] gives fields (123, "foo") and (456, "bar"). A missing
        // extra gives no fields and a trailing id without a value is skipped. A non-numeric id
        // throws here, and nothing catches it.
        for (int index = 0; customTicketsFieldsFromIntent != null
                && index + 1 < customTicketsFieldsFromIntent.size(); index += 2) {
            long fieldId = Long.parseLong(customTicketsFieldsFromIntent.get(index));
            String fieldValue = customTicketsFieldsFromIntent.get(index + 1);
            customFields.add(new CustomField(fieldId, fieldValue));
        }

        // Sets the custom fields to this list, which is empty when the extra is missing or holds
        // fewer than two entries.
        ZendeskConfig.INSTANCE.setCustomFields(customFields);
    }
}
