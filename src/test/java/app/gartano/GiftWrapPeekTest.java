/*
 * Tests GiftWrapPeek.callerOfCallOffer, which opens a gift wrap with the recipient's secret key
 * and returns the caller's pubkey for a kind 21420 offer. One test reads a JSON fixture sealed by
 * an independent implementation and expects the recorded caller. The other builds a valid offer
 * with Seal, then breaks it in one way per case and expects null each time.
 */
package app.gartano;

import static app.gartano.Seal.giftWrap;
import static app.gartano.Seal.hex;
import static app.gartano.Seal.pub;
import static app.gartano.Seal.secretKey;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GiftWrapPeekTest {

    @Test
    public void opensAnOfferSealedByAnIndependentImplementation() throws Exception {
        JSONObject fixture;
        // The resource holds the wrap, the recipient's secret key in hex and the expected caller
        // pubkey.
        try (InputStream in = getClass().getResourceAsStream("/call-offer-nostr-tools.json")) {
            fixture = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals(fixture.getString("caller_pubkey"),
            GiftWrapPeek.callerOfCallOffer(fixture.getJSONObject("wrap"), fixture.getString("recipient_sk")));
    }

    @Test
    public void nullForOtherKindsAWrongKeyABrokenMacBadPaddingOrARumorNotBySealsAuthor() throws Exception {
        byte[] me = secretKey(), caller = secretKey();
        long now = System.currentTimeMillis() / 1000;
        JSONObject offer = giftWrap(caller, pub(me), 21420, now, now + 75);
        assertEquals(pub(caller), GiftWrapPeek.callerOfCallOffer(offer, hex(me)));

        // Only the outer kind changes, to 1058, so this rejection rests on the wrap's kind alone.
        assertNull(GiftWrapPeek.callerOfCallOffer(new JSONObject(offer.toString()).put("kind", 1058), hex(me)));
        // A well-formed wrap whose inner event is kind 14 rather than 21420.
        assertNull(GiftWrapPeek.callerOfCallOffer(giftWrap(caller, pub(me), 14, now, now + 75), hex(me)));
        // A random key other than the recipient's cannot decrypt the content.
        assertNull(GiftWrapPeek.callerOfCallOffer(offer, hex(secretKey())));

        // Flipping the lowest bit of the decoded content's last byte damages the tail that the
        // test name calls the MAC, and nothing else.
        byte[] payload = Base64.getDecoder().decode(offer.getString("content"));
        payload[payload.length - 1] ^= 1;
        JSONObject brokenMac = new JSONObject(offer.toString()).put("content", Base64.getEncoder().encodeToString(payload));
        assertNull(GiftWrapPeek.callerOfCallOffer(brokenMac, hex(me)));

        // The first byte of the padded plaintext is overwritten with 0xff, and the result is then
        // encrypted correctly under a fresh wrap key, so only the padding is wrong.
        byte[] padded = Seal.pad("{\"kind\":13}");
        padded[0] = (byte) 0xff;
        byte[] wrapKey = secretKey();
        JSONObject badPadding = new JSONObject(offer.toString()).put("pubkey", pub(wrapKey))
            .put("content", Seal.encrypt(padded, wrapKey, pub(me)));
        assertNull(GiftWrapPeek.callerOfCallOffer(badPadding, hex(me)));

        // Every layer here is well formed, but the rumor claims the caller's pubkey while the seal
        // carries another key, and that mismatch alone must yield null.
        byte[] sealKey = secretKey();
        JSONObject rumor = new JSONObject().put("pubkey", pub(caller)).put("kind", 21420);
        JSONObject seal = new JSONObject().put("pubkey", pub(sealKey)).put("kind", 13)
            .put("content", Seal.encrypt(Seal.pad(rumor.toString()), sealKey, pub(me)));
        JSONObject rumorNotBySealsAuthor = new JSONObject(offer.toString()).put("pubkey", pub(wrapKey))
            .put("content", Seal.encrypt(Seal.pad(seal.toString()), wrapKey, pub(me)));
        assertNull(GiftWrapPeek.callerOfCallOffer(rumorNotBySealsAuthor, hex(me)));
    }
}
