/*
 * Replacement for the Zendesk support SDK's configuration, which no registry serves: only the
 * members the app calls. It holds the help center's URL, the app's ids, the identity and the
 * custom ticket fields that the support screen prefills.
 */
package com.zendesk.sdk.network.impl;

import android.content.Context;
import android.net.Uri;

import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.request.CustomField;
import com.zendesk.sdk.network.UserProvider;

import java.util.ArrayList;
import java.util.List;

public enum ZendeskConfig {
    INSTANCE;

    private String zendeskUrl;
    private String applicationId;
    private String oauthClientId;
    private Identity identity;
    private List<CustomField> customFields = new ArrayList<CustomField>();

    public void init(Context context, String zendeskUrl, String applicationId, String oauthClientId) {
        this.zendeskUrl = zendeskUrl;
        this.applicationId = applicationId;
        this.oauthClientId = oauthClientId;
    }

    public void setIdentity(Identity identity) {
        this.identity = identity;
    }

    public Identity getIdentity() {
        return identity;
    }

    public void setCustomFields(List<CustomField> customFields) {
        this.customFields = customFields;
    }

    public String getZendeskUrl() {
        return zendeskUrl;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getOauthClientId() {
        return oauthClientId;
    }

    /**
     * The help center's new-request page, each custom field prefilled as tf_{id}={value}.
     */
    public String newRequestUrl() {
        Uri.Builder uri = Uri.parse(zendeskUrl + "/hc/requests/new").buildUpon();
        for (CustomField field : customFields) {
            uri.appendQueryParameter("tf_" + field.getId(), field.getValue());
        }
        return uri.build().toString();
    }

    public ProviderStore provider() {
        return new ProviderStore();
    }

    public static class ProviderStore {
        public UserProvider userProvider() {
            return new UserProvider();
        }
    }
}
