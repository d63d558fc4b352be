/*
 * Replacement for the Zendesk SDK's user provider: setUserFields sends the identity's name and the
 * fields as JSON (PUT {url}/api/v2/users/me.json) off the main thread, and calls back on the main
 * thread with the user fields of the server's answer, or with an ErrorResponse.
 */
package com.zendesk.sdk.network;

import android.os.Handler;
import android.os.Looper;

import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UserProvider {

    public void setUserFields(final Map<String, String> userFields, final ZendeskCallback<Map<String, String>> callback) {
        final ZendeskConfig config = ZendeskConfig.INSTANCE;
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            int status = 0;
            try {
                JSONObject user = new JSONObject().put("user_fields", new JSONObject(userFields));
                if (config.getIdentity() instanceof AnonymousIdentity) {
                    user.putOpt("name", ((AnonymousIdentity) config.getIdentity()).getNameIdentifier());
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(
                        config.getZendeskUrl() + "/api/v2/users/me.json").openConnection();
                connection.setRequestMethod("PUT");
                connection.setRequestProperty("Content-Type", "application/json");
                // Only these two id headers go with the request; the Zendesk SDK first obtains an
                // access token for the identity and sends it with each call.
                connection.setRequestProperty("Application-Id", config.getApplicationId());
                connection.setRequestProperty("Client-Identifier", config.getOauthClientId());
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(new JSONObject().put("user", user).toString().getBytes(StandardCharsets.UTF_8));
                }
                status = connection.getResponseCode();
                if (status / 100 != 2) {
                    throw new IllegalStateException(read(connection.getErrorStream()));
                }
                JSONObject fields = new JSONObject(read(connection.getInputStream()))
                        .getJSONObject("user").getJSONObject("user_fields");
                final Map<String, String> answer = new HashMap<String, String>();
                for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    answer.put(key, fields.isNull(key) ? null : fields.getString(key));
                }
                main.post(() -> callback.onSuccess(answer));
            } catch (Exception e) {
                final ErrorResponse error = new ErrorResponse(status, String.valueOf(e.getMessage()));
                main.post(() -> callback.onError(error));
            }
        }).start();
    }

    private static String read(InputStream in) throws Exception {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
