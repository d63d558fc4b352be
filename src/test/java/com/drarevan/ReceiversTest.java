/*
 * Sends each receiver the broadcast it expects and idles the main looper so the receiver runs. It
 * then checks the outcome through Robolectric shadows, the NativeCalls record of engine and SDK
 * calls, or a LocalServer whose url the receivers are given. Notifications are judged by alarms
 * and shown notifications, and AppsFlyer by the SDK calls it records. DeltaDNA is judged by the
 * bodies it posts and the answers it forwards, and Zendesk by its profile update and the help page
 * it opens.
 */
package com.drarevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.drarevan.kissrockcity.R;
import com.zendesk.sdk.support.SupportActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

import shadows.NativeCalls;

/** The receivers that the manifest declares, sent broadcasts as native code sends them. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void clear() {
        // NativeCalls.calls is static, so entries left by earlier tests would otherwise leak into
        // these assertions.
        NativeCalls.calls.clear();
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Broadcasts are delivered through the main looper; idling it makes each receiver finish
        // before the next step runs.
        ShadowLooper.idleMainLooper();
    }

    private static Intent track(String action, String name, String data) {
        return new Intent(action).putExtra("trackName", name).putExtra("trackData", data);
    }

    /**
     * Title, text and time all derive from type, so a shown notification tells which add produced
     * it. EXTRA_WHEN is 60 × type, e.g. 180 for type 3.
     */
    private static Intent notification(String action, int type) {
        return new Intent(action).putExtra(AthenaNotificationProcessor.EXTRA_TYPE, type)
                .putExtra(AthenaNotificationProcessor.EXTRA_TITLE, "Energy full " + type)
                .putExtra(AthenaNotificationProcessor.EXTRA_TEXT, "Come back " + type)
                .putExtra(AthenaNotificationProcessor.EXTRA_WHEN, 60L * type);
    }

    @Test
    public void localNotificationsAreScheduledReplacedRemovedAndShown() {
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Four adds: type 3 at 3600, type 3 again at 180, type 5 at 300, and type -1. Only two
        // alarms remain, so the second type-3 add replaces the first and the type -1 add schedules
        // nothing.
        send(notification(AthenaNotificationProcessor.INTENT_ADD_NOTIFICATION, 3).putExtra(AthenaNotificationProcessor.EXTRA_WHEN, 3600L));
        send(notification(AthenaNotificationProcessor.INTENT_ADD_NOTIFICATION, 3));
        send(notification(AthenaNotificationProcessor.INTENT_ADD_NOTIFICATION, 5));
        send(notification(AthenaNotificationProcessor.INTENT_ADD_NOTIFICATION, -1));
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());

        send(notification(AthenaNotificationProcessor.INTENT_REMOVE_NOTIFICATION, 5));
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // 180_000 ms is the 180 of the second type-3 add, so EXTRA_WHEN counts seconds from now
        // and the later add won. The type 5 alarm was removed just above.
        assertEquals(SystemClock.elapsedRealtime() + 180_000, alarm.triggerAtTime);

        shadowOf(alarms).fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        // The fired alarm shows its notification under an id equal to its type.
        Notification shown = shadowOf(notifications).getNotification(3);
        assertEquals("Energy full 3", shadowOf(shown).getContentTitle());
        assertEquals("Come back 3", shadowOf(shown).getContentText());
        assertEquals(R.drawable.system_icon, shown.icon);

        // Removing type 3 after its alarm fired also takes away the notification already shown.
        send(notification(AthenaNotificationProcessor.INTENT_REMOVE_NOTIFICATION, 3));
        assertEquals(0, shadowOf(notifications).size());

        ActivityController<AthenaNativeActivity> game = Robolectric.buildActivity(AthenaNativeActivity.class).setup();
        // The check follows NotificationManager's enabled flag, read through a running game
        // activity.
        assertTrue(AthenaNotificationProcessor.areNotificationsEnabled(game.get()));
        shadowOf(notifications).setNotificationsEnabled(false);
        assertEquals(false, AthenaNotificationProcessor.areNotificationsEnabled(game.get()));
        game.pause().stop().destroy();
    }

    @Test
    public void appsFlyerTracksEventsWithTheirJsonFields() {
        send(new Intent("drarevan.appsflyer.SETUP").putExtra("devKey", "dev-1").putExtra("userId", "u-1"));
        send(track("drarevan.appsflyer.SEND_TRACK", "levelUp", "{\"level\":3,\"bonus\":{\"gold\":5}}"));
        send(track("drarevan.appsflyer.SEND_TRACK", "tutorial", ""));
        send(track("drarevan.appsflyer.SEND_TRACK", "noData", null));
        send(track("drarevan.appsflyer.SEND_TRACK", "broken", "{level"));
        // Top-level values become map entries, and a nested object stays as its JSON text. Empty
        // data gives an empty map, while null or unparseable "{level" makes no trackEvent. The
        // recorder's TreeMap puts bonus before level.
        assertEquals("[startTracking[dev-1], setCustomerUserId[u-1], trackEvent[levelUp, {bonus={\"gold\":5}, level=3}], "
                + "trackEvent[tutorial, {}]]", NativeCalls.calls.toString());
    }

    @Test
    public void deltaDnaTracksEngagesStopsAndRestarts() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // The same Intent is reused for the restart below; putExtra there changes only userID
            // and keeps the URLs, key and version.
            Intent setup = new Intent("drarevan.deltadna.SETUP").putExtra("environmentKey", "env-1")
                    .putExtra("collectURL", server.url() + "/collect").putExtra("engageURL", server.url() + "/engage")
                    .putExtra("userID", "u-1").putExtra("version", "1.1.8");
            send(setup);
            send(track("drarevan.deltadna.SEND_TRACK", "levelUp", "{\"level\":3}"));
            send(track("drarevan.deltadna.SEND_TRACK", "noData", null));
            send(track("drarevan.deltadna.SEND_TRACK", "broken", "{level"));
            send(track("drarevan.deltadna.SEND_TRACK", "tutorial", ""));
            // Events post to collectURL plus the environment key. "noData" and "broken" send
            // nothing, so request 2 is "tutorial", whose empty data gives empty eventParams.
            assertEquals("POST /collect/env-1 {\"userID\":\"u-1\",\"clientVersion\":\"1.1.8\",\"eventName\":\"levelUp\","
                    + "\"eventParams\":{\"level\":3}}", server.request(1));
            assertTrue(server.request(2).endsWith("\"eventName\":\"tutorial\",\"eventParams\":{}}"));

            server.answer = "{\"parameters\":{\"offer\":\"gold\"}}";
            send(track("drarevan.deltadna.REQUEST_ENGAGEMENT", "shop", "{\"coins\":10}"));
            // await is needed because the engagement answer reaches native code only after network
            // work and main looper runs.
            assertEquals("OnEngagementResponseReceived[{\"parameters\":{\"offer\":\"gold\"}}]",
                    NativeCalls.await("OnEngagementResponseReceived"));
            assertEquals("POST /engage/env-1 {\"userID\":\"u-1\",\"clientVersion\":\"1.1.8\",\"decisionPoint\":\"shop\","
                    + "\"parameters\":{\"coins\":10}}", server.request(3));
            // Broken parameters send nothing; error and broken answers don't reach native code.
            send(track("drarevan.deltadna.REQUEST_ENGAGEMENT", "shop", "{coins"));
            // So far requests 1 levelUp, 2 tutorial and 3 shop were made, and the broken "{coins"
            // engagement made none. This 500 answer therefore goes to request 4, and "not json" to
            // request 5.
            server.status = 500;
            send(track("drarevan.deltadna.REQUEST_ENGAGEMENT", "shop", ""));
            // Waiting for the request makes sure the receiver got this status before the test
            // changes it.
            server.request(4);
            server.status = 200;
            server.answer = "not json";
            send(track("drarevan.deltadna.REQUEST_ENGAGEMENT", "shop", ""));
            server.request(5);
            server.answer = "{\"ok\":1}";
            send(track("drarevan.deltadna.REQUEST_ENGAGEMENT", "shop", ""));
            // Only the valid answer to request 6 is forwarded, so the record holds just the two
            // engagement calls.
            NativeCalls.await("OnEngagementResponseReceived[{\"ok");
            assertEquals(2, NativeCalls.calls.size());

            // After DESTROY the "whileStopped" event posts nothing. The repeated setup with userID
            // u-2 starts tracking again, and "restarted" becomes request 7, the last of seven.
            send(new Intent("drarevan.deltadna.DESTROY"));
            send(track("drarevan.deltadna.SEND_TRACK", "whileStopped", ""));
            send(setup.putExtra("userID", "u-2"));
            send(track("drarevan.deltadna.SEND_TRACK", "restarted", ""));
            assertTrue(server.request(7).startsWith("POST /collect/env-1 {\"userID\":\"u-2\""));
            assertTrue(server.request(7).contains("restarted"));
            assertEquals(7, server.requests.size());
        }
        // convertCurrency returns minor units: 1.99 USD gives 199, 500 JPY stays 500, and an
        // unknown code gives 0.
        assertEquals(199, DeltaDNAReceiver.convertCurrency("USD", 1.99f));
        assertEquals(500, DeltaDNAReceiver.convertCurrency("JPY", 500f));
        assertEquals(0, DeltaDNAReceiver.convertCurrency("XYZ", 5f));
    }

    @Test
    public void zendeskHelpCenterNeedsSetupAndTheResumedActivity() throws Exception {
        // The game activity is resumed here; the help page needs it, as the check after pause
        // shows.
        ActivityController<AthenaNativeActivity> game = Robolectric.buildActivity(AthenaNativeActivity.class).setup();
        Intent help = new Intent("drarevan.zendesk.SHOW_HELPCENTER").putStringArrayListExtra("customTicketFields",
                new ArrayList<String>(Arrays.asList("123", "foo", "456", "bar baz")));
        try (LocalServer server = new LocalServer()) {
            // Before SETUP the help request starts no activity.
            send(help);
            assertNull(shadowOf(game.get()).getNextStartedActivity());

            server.answer = "{\"user\":{\"user_fields\":{\"player_id\":\"p-1\"}}}";
            send(new Intent("drarevan.zendesk.SETUP").putExtra("url", server.url()).putExtra("appId", "app-1")
                    .putExtra("clientId", "client-1").putExtra("nameId", "Ann")
                    .putExtra("installationId", "i-1").putExtra("playerId", "p-1"));
            // SETUP updates the profile with a PUT to /api/v2/users/me.json carrying the name,
            // installation_id and player_id.
            String request = server.request(1);
            assertTrue(request.startsWith("PUT /api/v2/users/me.json {\"user\":{\"user_fields\":{"));
            assertTrue(request.contains("\"installation_id\":\"i-1\"") && request.contains("\"player_id\":\"p-1\""));
            assertTrue(request.contains("\"name\":\"Ann\""));

            send(help);
            Intent support = shadowOf(game.get()).getNextStartedActivity();
            assertEquals(SupportActivity.class.getName(), support.getComponent().getClassName());
            SupportActivity page = Robolectric.buildActivity(SupportActivity.class, support).setup().get();
            WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
            // Custom fields come as id/value pairs, each turned into tf_<id>=<value>, with the
            // space in "bar baz" encoded as %20.
            assertEquals(server.url() + "/hc/requests/new?tf_123=foo&tf_456=bar%20baz", shadowOf(webView).getLastLoadedUrl());

            send(new Intent("drarevan.zendesk.SHOW_HELPCENTER").putStringArrayListExtra("customTicketFields",
                    new ArrayList<String>(Arrays.asList("123", "foo", "456"))));
            support = shadowOf(game.get()).getNextStartedActivity();
            page = Robolectric.buildActivity(SupportActivity.class, support).setup().get();
            webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
            // With an odd count the trailing id has no value and is left out of the URL.
            assertEquals(server.url() + "/hc/requests/new?tf_123=foo", shadowOf(webView).getLastLoadedUrl());
            // With no customTicketFields extra at all, the support activity still starts.
            send(new Intent("drarevan.zendesk.SHOW_HELPCENTER"));
            assertEquals(SupportActivity.class.getName(),
                    shadowOf(game.get()).getNextStartedActivity().getComponent().getClassName());

            // Once the game activity is paused, the help request opens nothing.
            game.pause();
            send(help);
            assertNull(shadowOf(game.get()).getNextStartedActivity());
        }
        game.stop().destroy();
    }
}
