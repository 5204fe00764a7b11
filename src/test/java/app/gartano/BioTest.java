/*
 * Drives the GartanoBio plugin through page calls under Robolectric. A shadowed biometric manager
 * reports a strong authenticator, and each test answers the shadowed prompt by hand. Calls that
 * show a prompt go through withPrompt, which posts the call, waits for a new current prompt, lets
 * a callback succeed or fail it, then collects the bridge's answer. The tests check enrolling and
 * unlocking a secret, the state reported by available, and the error messages for cancelled,
 * missing or unsupported cases. They also check that clear removes both the stored blob and the
 * keystore alias.
 */
package app.gartano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;

import java.security.KeyStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class BioTest {
    /**
     * Fixed secret used for every enrolment; the unlock test expects exactly this string back, and
     * the persisted preference must differ from it.
     */
    static final String SECRET = "c2SagsL1YXM3QVYgSxQoNK==";

    Host host;
    ShadowBiometricManager sensor;

    @Before public void launch() {
        host = new Host();
        // The BiometricManager shadow is taken from this test's activity, so the canAuthenticate
        // flag and authenticator type set here are the ones the plugin sees.
        sensor = Shadow.extract(host.activity.getSystemService(BiometricManager.class));
        sensor.setCanAuthenticate(true);
        sensor.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
    }

    /** Calls a method that shows the prompt, lets the finger answer it, and returns the bridge's answer. */
    JSONObject withPrompt(String method, String options, Runnable finger) throws Exception {
        // The prompt that was current before the call is remembered so the wait below ends only
        // once the plugin shows a different one; a prompt left from an earlier call would
        // otherwise satisfy it at once.
        BiometricPrompt before = ShadowBiometricPrompt.getCurrentPrompt();
        String id = host.send("GartanoBio", method, options);
        assertTrue(host.until(() -> ShadowBiometricPrompt.getCurrentPrompt() != before, 10_000));
        // The finger runs only after the new prompt exists, so the shadow has a session to succeed
        // or fail.
        finger.run();
        return host.answer(id, 10_000);
    }

    JSONObject enroll() throws Exception {
        return withPrompt("enroll", "{\"secret\":\"" + SECRET + "\"}", ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully);
    }

    JSONObject available() throws Exception {
        // available shows no prompt, so a plain call is enough; its fields sit under data.
        return host.call("GartanoBio", "available", "{}").getJSONObject("data");
    }

    @Test
    public void anEnrolledSecretComesBackThroughUnlock() throws Exception {
        // Before enrolment the device can authenticate (code BIOMETRIC_SUCCESS) but nothing is
        // enrolled yet.
        JSONObject before = available();
        assertTrue(before.getBoolean("ok"));
        assertFalse(before.getBoolean("enrolled"));
        assertEquals(BiometricManager.BIOMETRIC_SUCCESS, before.getInt("code"));

        assertTrue(enroll().getBoolean("success"));
        // The enrolled secret is persisted under key blob in the gartano_bio preferences, but not
        // as the plain value passed to enroll.
        String stored = host.activity.getSharedPreferences("gartano_bio", Context.MODE_PRIVATE).getString("blob", "");
        assertNotEquals(SECRET, stored);
        assertTrue(available().getBoolean("enrolled"));

        // unlock takes empty options and, after a successful prompt, returns the enrolled secret
        // in data.secret.
        JSONObject unlocked = withPrompt("unlock", "{}", ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully);
        assertEquals(SECRET, unlocked.getJSONObject("data").getString("secret"));
    }

    @Test
    public void aCancelledPromptAnswersAnnule() throws Exception {
        // The prompt fails with BIOMETRIC_ERROR_USER_CANCELED, which the plugin maps to the
        // message checked next.
        JSONObject answer = withPrompt("enroll", "{\"secret\":\"" + SECRET + "\"}",
            () -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Canceled by user"));
        assertEquals("annulé", answer.getJSONObject("error").getString("message"));
        assertFalse(available().getBoolean("enrolled"));
    }

    @Test
    public void refusesUnlockBeforeEnrollAnEmptySecretAndAPhoneWithoutBiometrics() throws Exception {
        // Each refusal comes without a prompt, so plain calls suffice: unlock with nothing
        // enrolled, enroll with an empty secret, then enroll once the sensor says it cannot
        // authenticate.
        assertEquals("empreinte non configurée", error(host.call("GartanoBio", "unlock", "{}")));
        assertEquals("secret manquant", error(host.call("GartanoBio", "enroll", "{\"secret\":\"\"}")));
        sensor.setCanAuthenticate(false);
        assertFalse(available().getBoolean("ok"));
        assertEquals("Aucune empreinte ou visage n’est enregistré sur ce téléphone.",
            error(host.call("GartanoBio", "enroll", "{\"secret\":\"" + SECRET + "\"}")));
    }

    /**
     * Reads error.message from a rejected answer; getJSONObject throws if the answer carries no
     * error object.
     */
    static String error(JSONObject answer) throws Exception {
        return answer.getJSONObject("error").getString("message");
    }

    @Test
    public void clearForgetsTheSecretAndTheKey() throws Exception {
        enroll();
        host.call("GartanoBio", "clear", "{}");
        assertFalse(available().getBoolean("enrolled"));
        // An AndroidKeyStore instance must be loaded, here with null parameters, before
        // containsAlias can be asked.
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        assertFalse(keys.containsAlias("gartano.bio.v1"));
        assertEquals("empreinte non configurée", error(host.call("GartanoBio", "unlock", "{}")));
    }
}
