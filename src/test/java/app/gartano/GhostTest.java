/*
 * Tests the GartanoGhost plugin with the Orbot helper installed into the test activity; it extends
 * InboxPage so an inbox service and relay are at hand. Enabling the mode must point the WebView's
 * proxy rules at the helper's local HTTP port and ask the helper to start for app.gartano. It must
 * also make the inbox reconnect through a tunnel. Disabling clears the rules and makes the inbox
 * reconnect without a new tunnel. Teardown disables the mode, then stops the inbox, then closes
 * the helper.
 */
package app.gartano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import orbot.Orbot;

@RunWith(RobolectricTestRunner.class)
public class GhostTest extends InboxPage {
    Orbot orbot;

    @Before public void installOrbot() throws Exception {
        // JUnit runs the superclass's @Before first, so host already exists here.
        orbot = Orbot.install(host.activity);
    }

    @After @Override public void stop() throws Exception {
        // Disabling first keeps the proxy rules and the saved mode from reaching the next test's
        // new Host.
        host.call("GartanoGhost", "disable", "{}");
        super.stop();
        orbot.close();
    }

    JSONObject status() throws Exception {
        return host.call("GartanoGhost", "status", "{}").getJSONObject("data");
    }

    @Test
    public void enableRoutesTheWebViewAndTheInboxThroughOrbotAndDisableUndoesIt() throws Exception {
        JSONObject before = status();
        assertFalse(before.getBoolean("enabled"));
        assertTrue(before.getBoolean("orbotInstalled"));
        assertTrue(before.getBoolean("supported"));
        assertEquals("UNKNOWN", before.getString("orbot"));
        // The listener call is never answered directly; each status event arrives as an answer to
        // this callback id.
        String events = host.send("GartanoGhost", "addListener", "{\"eventName\":\"status\"}");

        host.call("GartanoGhost", "startOrbot", "{}");
        // startOrbot's effect shows up as a status event reporting ON, after which httpPort
        // returns the helper's port.
        assertEquals("ON", host.answer(events, 10_000).getJSONObject("data").getString("orbot"));
        assertEquals(orbot.port(), GhostPlugin.httpPort(host.activity));

        start(InboxTest.PUBKEY, relay);
        // Before enabling, the inbox connects directly, so the helper has opened no tunnel.
        assertTrue(orbot.tunnels.isEmpty());
        assertTrue(host.call("GartanoGhost", "enable", "{}").getBoolean("success"));
        assertArrayEquals(new String[] {"*", "127.0.0.1:" + orbot.port()}, SupportLibReflectionUtil.proxyRules[0]);
        assertEquals("app.gartano", orbot.startedBy.get(orbot.startedBy.size() - 1));
        assertTrue(host.until(() -> relay.requests.size() == 2, 10_000));
        assertEquals("localhost:" + relay.url().split(":")[2], orbot.tunnels.get(0));
        JSONObject after = status();
        assertTrue(after.getBoolean("enabled"));
        assertEquals("ON", after.getString("orbot"));

        host.call("GartanoGhost", "disable", "{}");
        assertNull(SupportLibReflectionUtil.proxyRules);
        // A third subscription follows disable while the tunnel count stays at one, so this
        // reconnection opened no new tunnel.
        assertTrue(host.until(() -> relay.requests.size() == 3, 10_000));
        assertEquals(1, orbot.tunnels.size());
    }

    @Test
    public void aPluginLoadedWithTheModeOnAppliesTheProxyAgain() throws Exception {
        host.call("GartanoGhost", "enable", "{}");
        // The rules are wiped by hand; building a new Host loads the plugin again, which must
        // restore them from the saved mode and ask the helper to start once more.
        SupportLibReflectionUtil.proxyRules = null;
        int asked = orbot.startedBy.size();
        Host again = new Host();
        assertArrayEquals(new String[] {"*", "127.0.0.1:" + GhostPlugin.httpPort(again.activity)}, SupportLibReflectionUtil.proxyRules[0]);
        assertTrue(again.until(() -> orbot.startedBy.size() == asked + 1, 10_000));
    }

    @Test
    public void installOrbotOpensItsStorePage() throws Exception {
        host.call("GartanoGhost", "installOrbot", "{}");
        // Robolectric only records the started intent; nothing is launched.
        Intent store = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=org.torproject.android", store.getDataString());
    }
}
