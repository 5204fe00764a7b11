/*
 * Checks that GartanoGhost.enable refuses with its French error and leaves the mode off when the
 * WebView reports no supported features.
 */
package app.gartano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GhostOldWebViewTest {

    @Test
    public void enableRefusesWithoutProxySupport() throws Exception {
        // Set before the Host is built, so the plugin sees a WebView without proxy override
        // support from its first load.
        SupportLibReflectionUtil.features = new String[0];
        Host host = new Host();
        JSONObject answer = host.call("GartanoGhost", "enable", "{}");
        assertFalse(answer.getBoolean("success"));
        assertEquals("WebView trop ancienne pour le mode fantôme", answer.getJSONObject("error").getString("message"));
        assertFalse(GhostPlugin.enabled(host.activity));
    }
}
