/*
 * Exercises how the inbox service reacts to kind 21420 gift-wrapped call events published on a
 * relay by a followed, blocked or unknown sender. Each test resets the static lastRingAt, starts
 * the service and hands it a session key, a follow list and a block list. An offer from a followed
 * caller rings with a full-screen, insistent notification, and a blocked sender's offer produces
 * none. Offers from unknown senders, unreadable offers and repeat offers within five minutes
 * instead become quiet notices in the messages notification, and so do the end signal and the ring
 * timeout. The last test checks which parts of the session survive a service restart.
 */
package app.gartano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CallTest extends InboxPage {
    /**
     * Three independent keys: me owns the inbox, friend goes into follows and blocked into the
     * block list through setSession.
     */
    final byte[] me = Seal.secretKey(), friend = Seal.secretKey(), blocked = Seal.secretKey();
    final String mine = Seal.pub(me);

    @Before public void session() throws Exception {
        // Each test is a new process of the app: no ring in the last five minutes.
        Field lastRing = InboxService.class.getDeclaredField("lastRingAt");
        lastRing.setAccessible(true);
        lastRing.setLong(null, 0);
        // The service is started and subscribed first; setSession then gives it the secret key in
        // hex plus both lists.
        start(mine, relay);
        host.call("GartanoInbox", "setSession", new JSONObject().put("sk", Seal.hex(me))
            .put("follows", new JSONArray().put(Seal.pub(friend)))
            .put("blocked", new JSONArray().put(Seal.pub(blocked))).toString());
    }

    /** A fresh gift wrap from the sender whose expiration is created_at + life (75: offer, 110: end). */
    JSONObject signal(byte[] sender, long life) throws Exception {
        // Seconds since the epoch, matching created_at; the wrap's expiration is now + life, for
        // example now + 75 for an offer.
        long now = System.currentTimeMillis() / 1000;
        return Seal.giftWrap(sender, mine, 21420, now, now + life);
    }

    Notification ringing() {
        return notification(InboxService.ID_CALL);
    }

    void ring() throws Exception {
        // A followed sender's offer; the wait polls up to 10 s for the call notification.
        relay.publish(signal(friend, 75));
        assertTrue(host.until(() -> ringing() != null, 10_000));
    }

    void cancelAll() {
        host.activity.getSystemService(NotificationManager.class).cancelAll();
    }

    @Test
    public void followedCallerRingsAndTheCallScreenShowsOverTheLockScreenOnce() throws Exception {
        ring();
        Notification n = ringing();
        assertEquals("Appel entrant", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNotNull(n.fullScreenIntent);
        // FLAG_INSISTENT makes the sound repeat until the notification is handled, and the timeout
        // equal to RING_MS lets the ring lapse on its own.
        assertTrue((n.flags & Notification.FLAG_INSISTENT) != 0);
        assertEquals(InboxService.RING_MS, n.getTimeoutAfter());

        // The saved Intent behind the full-screen PendingIntent is replayed into the activity to
        // see how MainActivity reacts to it.
        Intent launch = shadowOf(n.fullScreenIntent).getSavedIntent();
        ShadowActivity screen = shadowOf(host.activity);
        // With a gartano.call extra the activity stays off the lock screen, while the bare intent
        // shows over it and turns the screen on.
        host.controller.newIntent(new Intent(launch).putExtra("gartano.call", "0123"));
        assertFalse(screen.getShowWhenLocked());
        host.controller.newIntent(new Intent(launch));
        assertTrue(screen.getShowWhenLocked());
        assertTrue(screen.getTurnScreenOn());
        // Stopping the activity clears show-when-locked, and delivering the same intent again
        // after restart leaves it off, so the override applies only once.
        host.controller.pause().stop();
        assertFalse(screen.getShowWhenLocked());
        host.controller.restart().resume();
        host.controller.newIntent(new Intent(launch));
        assertFalse(screen.getShowWhenLocked());
    }

    @Test
    public void blockedCallersStaySilentOthersAndUnreadableOffersGetAQuietNotice() throws Exception {
        // settle pumps for a full second, after which a blocked sender's offer has left neither a
        // call nor a messages notification.
        relay.publish(signal(blocked, 75));
        settle();
        assertNull(ringing());
        assertNull(message());

        // A random sender outside follows gets the quiet Appel possible notice instead of a ring;
        // cancelAll clears it so the next check must see a fresh notice.
        relay.publish(signal(Seal.secretKey(), 75));
        assertTrue(shows("Appel possible"));
        cancelAll();

        // The wrap is addressed to another key, so this inbox cannot open it; its created_at and
        // tags are then rewritten to look like a fresh offer p-tagged to this inbox with a 75 s
        // expiration.
        JSONObject unreadable = Seal.giftWrap(friend, Seal.pub(Seal.secretKey()), 21420, 0, 0);
        long now = System.currentTimeMillis() / 1000;
        unreadable.put("created_at", now).put("tags", new JSONArray().put(new JSONArray().put("p").put(mine))
            .put(new JSONArray().put("expiration").put(String.valueOf(now + 75))));
        relay.publish(unreadable);
        assertTrue(shows("Appel possible"));
        assertNull(ringing());
    }

    @Test
    public void aSecondOfferWithinFiveMinutesDoesNotRing() throws Exception {
        // After one ring lastRingAt is recent, so a second offer from the same friend only shows
        // the notice.
        ring();
        cancelAll();
        relay.publish(signal(friend, 75));
        assertTrue(shows("Appel possible"));
        assertNull(ringing());
    }

    @Test
    public void theCallEndTurnsTheRingIntoAMissedCall() throws Exception {
        ring();
        // A life of 110 marks the end signal; the service replaces the ring with a missed-call
        // notice.
        relay.publish(signal(friend, 110));
        assertTrue(shows("Appel manqué"));
        assertNull(ringing());
    }

    @Test
    public void anUnansweredRingIsMissedAfter45Seconds() throws Exception {
        ring();
        // Advancing the main looper by RING_MS runs the service's ring timeout without waiting in
        // real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(InboxService.RING_MS));
        assertEquals("Appel manqué", text(message()));
        assertNull(ringing());
    }

    @Test
    public void theListsOutliveTheServiceButTheKeyDoesNot() throws Exception {
        // A new relay list restarts the service, which empties its session as a new process has it.
        try (relay.Relay second = new relay.Relay()) {
            // The second relay exists only for this start and is closed by the try once both
            // relays have received their subscription.
            start(mine, relay, second);
        }
        // follows and blocked are static sets that keep their content across the restart, while
        // sessionSk stays null until setSession is called again.
        assertTrue(InboxService.follows.contains(Seal.pub(friend)));
        assertTrue(InboxService.blocked.contains(Seal.pub(blocked)));
        assertNull(InboxService.sessionSk);
    }
}
