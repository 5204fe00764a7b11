/*
 * Tests the inbox service's handling of kind 1059 gift wraps addressed to one public key. It
 * covers the subscription filter, the messages notification and its count, deduplication across
 * relays, and silence while the page is visible or for ids marked seen. It also covers
 * reconnection after a dropped relay, stop, start with a non-wss relay, and the permission and
 * battery settings calls. wrap uses fresh keys for id and author, so each call gives a distinct
 * event unless the same object is published twice.
 */
package app.gartano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import relay.Relay;

@RunWith(RobolectricTestRunner.class)
public class InboxTest extends InboxPage {
    /**
     * One recipient key shared by these tests and by GhostTest.
     */
    static final String PUBKEY = Seal.pub(Seal.secretKey());

    /** A kind-1059 event p-tagged to pubkey, created now, without expiration. */
    static JSONObject wrap(String pubkey) throws Exception {
        // The content is a marker string that the notification's extras are later checked not to
        // contain.
        return new JSONObject().put("id", Seal.hex(Seal.secretKey())).put("pubkey", Seal.pub(Seal.secretKey()))
            .put("kind", 1059).put("created_at", System.currentTimeMillis() / 1000)
            .put("tags", new JSONArray().put(new JSONArray().put("p").put(pubkey))).put("content", "contenu secret");
    }

    JSONObject start(Relay... relays) throws Exception {
        return start(PUBKEY, relays);
    }

    @Test
    public void startSubscribesAndNewMessagesNotifyWithoutPreview() throws Exception {
        assertTrue(start(relay).getBoolean("success"));
        // The service's first filter asks for kind 1059 p-tagged to this key, at most 40 events,
        // since about 30 s before now; the 5 s slack covers the time start took.
        JSONObject filter = relay.requests.get(0);
        assertEquals("[1059]", filter.getJSONArray("kinds").toString());
        assertEquals(PUBKEY, filter.getJSONArray("#p").getString(0));
        assertEquals(40, filter.getInt("limit"));
        long now = System.currentTimeMillis() / 1000;
        assertTrue(Math.abs(now - 30 - filter.getLong("since")) <= 5);

        relay.publish(wrap(PUBKEY));
        assertTrue(shows("Nouveau message"));
        relay.publish(wrap(PUBKEY));
        // A second event updates the same notification to show the count.
        assertTrue(shows("2 nouveaux messages"));
        // No extra of the notification may contain the event's content.
        for (String key : message().extras.keySet()) {
            assertFalse(String.valueOf(message().extras.get(key)).contains("contenu secret"));
        }
    }

    @Test
    public void theSameEventFromTwoRelaysNotifiesOnce() throws Exception {
        try (Relay second = new Relay()) {
            start(relay, second);
            JSONObject event = wrap(PUBKEY);
            relay.publish(event);
            assertTrue(shows("Nouveau message"));
            // The repeated event from the second relay adds nothing, so only the new wrap raises
            // the count to 2.
            second.publish(event);
            second.publish(wrap(PUBKEY));
            assertTrue(shows("2 nouveaux messages"));
        }
    }

    @Test
    public void nothingNotifiesWhileVisibleAndShowingClears() throws Exception {
        start(relay);
        relay.publish(wrap(PUBKEY));
        assertTrue(shows("Nouveau message"));
        // Becoming visible cancels the shown notification, and an event arriving while visible
        // raises none.
        host.call("GartanoInbox", "setVisible", "{\"visible\":true}");
        assertNull(message());
        relay.publish(wrap(PUBKEY));
        settle();
        assertNull(message());
    }

    @Test
    public void markSeenIdsStayQuiet() throws Exception {
        start(relay);
        JSONObject seen = wrap(PUBKEY);
        // markSeen takes the ids and a createdAt in seconds; an event whose id is listed is then
        // published without effect.
        host.call("GartanoInbox", "markSeen", new JSONObject().put("ids", new JSONArray().put(seen.getString("id")))
            .put("createdAt", seen.getLong("created_at")).toString());
        relay.publish(seen);
        settle();
        assertNull(message());
    }

    @Test
    public void aRepeatedStartKeepsTheConnection() throws Exception {
        start(relay);
        // A second start with the same relay still succeeds but sends no new subscription, so the
        // relay holds one request after settling.
        assertTrue(start(relay).getBoolean("success"));
        settle();
        assertEquals(1, relay.requests.size());
    }

    @Test
    public void startRejectsARelayListWithoutWss() throws Exception {
        JSONObject answer = host.call("GartanoInbox", "start",
            new JSONObject().put("pubkey", PUBKEY).put("relays", new JSONArray().put("ws://localhost:1")).toString());
        assertFalse(answer.getBoolean("success"));
        assertNull(host.service);
    }

    @Test
    public void stopClearsSettingsStopsTheServiceAndCancelsNotifications() throws Exception {
        start(relay);
        relay.publish(wrap(PUBKEY));
        assertTrue(shows("Nouveau message"));
        host.call("GartanoInbox", "stop", "{}");
        SharedPreferences prefs = host.activity.getSharedPreferences(InboxService.PREFS, Context.MODE_PRIVATE);
        // stop removes enabled, pubkey and relays from the PREFS file, and Host sees the service
        // destroyed.
        for (String key : new String[] {"enabled", "pubkey", "relays"}) assertFalse(prefs.contains(key));
        assertNull(host.service);
        assertNull(message());
    }

    @Test
    public void aDroppedRelayIsReconnected() throws Exception {
        start(relay);
        // restart drops the connection; half a second of real pumping lets the service notice,
        // then the main looper is advanced 5 s to run its scheduled reconnect.
        relay.restart();
        // The service waits 5 s before it reconnects.
        host.until(() -> false, 500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // A second subscription request marks the reconnection.
        assertTrue(host.until(() -> relay.requests.size() == 2, 10_000));
        relay.publish(wrap(PUBKEY));
        assertTrue(shows("Nouveau message"));
    }

    @Test
    public void requestNotificationsAnswersAfterTheDialog() throws Exception {
        String id = host.send("GartanoInbox", "requestNotifications", "{}");
        ShadowActivity activity = shadowOf(host.activity);
        // requestNotifications asks for POST_NOTIFICATIONS and gives no answer until the activity
        // receives the result.
        assertTrue(host.until(() -> activity.getLastRequestedPermission() != null, 10_000));
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // The grant is made on the application shadow before the result is delivered, so it is
        // already in place when the result reaches the plugin.
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(host.answer(id, 10_000).getJSONObject("data").getBoolean("granted"));
    }

    @Test
    public void openBatterySettingsOpensTheAppDetails() throws Exception {
        host.call("GartanoInbox", "openBatterySettings", "{}");
        Intent opened = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        // The data URI names this app's package.
        assertEquals("package:app.gartano", opened.getDataString());
    }
}
