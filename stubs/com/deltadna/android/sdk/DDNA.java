/*
 * Replacement for the DeltaDNA analytics SDK, which no registry serves: only the members the app
 * calls. While the SDK is started, events are posted as JSON to the collect URL and engagements to
 * the engage URL, each followed by the environment key and, with a hash secret, by the MD5 of the
 * body and the secret. Requests run off the main thread; engagement answers come back on it.
 */
package com.deltadna.android.sdk;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.deltadna.android.sdk.listeners.EngageListener;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DDNA {
    private static final String TAG = "DDNA";
    private static DDNA instance;

    final Configuration configuration;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private volatile String userId = null;

    private DDNA(Configuration configuration) {
        this.configuration = configuration;
    }

    public static synchronized DDNA initialise(Configuration configuration) {
        instance = new DDNA(configuration);
        return instance;
    }

    public static synchronized DDNA instance() {
        if (instance == null) {
            throw new IllegalStateException("DDNA is not initialised");
        }
        return instance;
    }

    public void startSdk(String userId) {
        this.userId = userId;
    }

    public void stopSdk() {
        userId = null;
    }

    public void recordEvent(final Event event) {
        final String user = userId;
        if (user == null) {
            Log.w(TAG, "SDK is not started, dropping event " + event);
            return;
        }
        // Each event goes out at once in its own POST and is kept nowhere. The DeltaDNA SDK
        // instead stores events on the device and uploads them in batches, so here a send that
        // fails loses the event rather than retrying it.
        executor.execute(() -> {
            try {
                JSONObject body = body(user).put("eventName", event.name).put("eventParams", event.params);
                int status = post(configuration.collectUrl, body).getResponseCode();
                Log.d(TAG, "Event " + event + " sent, HTTP " + status);
            } catch (Exception e) {
                Log.w(TAG, "Sending event " + event + " failed", e);
            }
        });
    }

    public <E extends Engagement> void requestEngagement(final E engagement, final EngageListener<E> listener) {
        final String user = userId;
        final Handler main = new Handler(Looper.getMainLooper());
        if (user == null) {
            listener.onError(new IllegalStateException("SDK is not started"));
            return;
        }
        executor.execute(() -> {
            try {
                JSONObject body = body(user).put("decisionPoint", engagement.name).put("parameters", engagement.params);
                HttpURLConnection connection = post(configuration.engageUrl, body);
                int status = connection.getResponseCode();
                boolean ok = status / 100 == 2;
                String answer = read(ok ? connection.getInputStream() : connection.getErrorStream());
                if (ok) {
                    engagement.json = new JSONObject(answer);
                } else {
                    engagement.error = "HTTP " + status + ": " + answer;
                }
                main.post(() -> listener.onCompleted(engagement));
            } catch (Exception e) {
                main.post(() -> listener.onError(e));
            }
        });
    }

    private JSONObject body(String user) throws Exception {
        return new JSONObject().put("userID", user).putOpt("clientVersion", configuration.clientVersion);
    }

    private HttpURLConnection post(String url, JSONObject body) throws Exception {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        String target = url + "/" + configuration.environmentKey;
        if (configuration.hashSecret != null) {
            target += "/hash/" + md5(body + configuration.hashSecret);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(bytes);
        }
        return connection;
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String read(InputStream in) throws IOException {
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

    public static class Configuration {
        final Application application;
        final String environmentKey;
        final String collectUrl;
        final String engageUrl;
        String clientVersion = null;
        String hashSecret = null;

        public Configuration(Application application, String environmentKey, String collectUrl, String engageUrl) {
            this.application = application;
            this.environmentKey = environmentKey;
            this.collectUrl = collectUrl;
            this.engageUrl = engageUrl;
        }

        public Configuration clientVersion(String clientVersion) {
            this.clientVersion = clientVersion;
            return this;
        }

        public Configuration hashSecret(String hashSecret) {
            this.hashSecret = hashSecret;
            return this;
        }
    }
}
