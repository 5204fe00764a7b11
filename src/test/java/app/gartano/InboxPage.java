/*
 * Base for the inbox tests. Each test gets a new Host and Relay, starts GartanoInbox from the page
 * and reads the service's notifications through the NotificationManager shadow. Teardown hides the
 * page, stops the inbox and closes the relay, in that order.
 */
package app.gartano;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

import relay.Relay;

/** The page, the app and a relay stand-in, for the inbox's tests. */
abstract class InboxPage {
    Host host;
    Relay relay;

    @Before public void launch() throws Exception {
        host = new Host();
        relay = new Relay();
    }

    @After public void stop() throws Exception {
        host.call("GartanoInbox", "setVisible", "{\"visible\":false}");
        host.call("GartanoInbox", "stop", "{}");
        relay.close();
    }

    /** GartanoInbox.start from the page, then waits for each relay's subscription. */
    JSONObject start(String pubkey, Relay... relays) throws Exception {
        JSONArray urls = new JSONArray();
        for (Relay r : relays) urls.put(r.url());
        JSONObject answer = host.call("GartanoInbox", "start",
            new JSONObject().put("pubkey", pubkey).put("relays", urls).toString());
        // Publishing before a relay has received its subscription could reach no listener, so each
        // relay must have seen at least one request first.
        for (Relay r : relays) assertTrue(host.until(() -> !r.requests.isEmpty(), 10_000));
        return answer;
    }

    Notification notification(int id) {
        NotificationManager nm = host.activity.getSystemService(NotificationManager.class);
        return shadowOf(nm).getNotification(id);
    }

    Notification message() {
        return notification(InboxService.ID_MESSAGES);
    }

    static String text(Notification n) {
        // Returns null when there is no notification, so shows can poll before one exists.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    boolean shows(String text) throws InterruptedException {
        return host.until(() -> text.equals(text(message())), 10_000);
    }

    /** Lets a published event reach the service, for checks that nothing followed. */
    void settle() throws InterruptedException {
        // The condition is never true, so this always pumps for the full second and returns false.
        host.until(() -> false, 1_000);
    }
}
