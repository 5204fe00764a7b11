/*
 * Launches the app under Robolectric and checks that the bridge holds the GartanoInbox,
 * GartanoGhost and GartanoBio plugins and answers a page call.
 */
package app.gartano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchBringsUpTheBridgeThatAnswersThePage() throws Exception {
        Host host = new Host();
        assertNotNull(host.bridge().getPlugin("GartanoInbox"));
        assertNotNull(host.bridge().getPlugin("GartanoGhost"));
        assertNotNull(host.bridge().getPlugin("GartanoBio"));

        // The relay uses wss, yet the three-character pubkey alone makes start fail with the
        // French error.
        JSONObject answer = host.call("GartanoInbox", "start", "{\"pubkey\":\"abc\",\"relays\":[\"wss://relay.example\"]}");
        assertFalse(answer.getBoolean("success"));
        assertEquals("clé publique ou relais invalides", answer.getJSONObject("error").getString("message"));
    }
}
