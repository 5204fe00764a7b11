/*
 * Builds NIP-44 v2 payloads and three-layer gift-wrap events on secp256k1 with Bouncy Castle, so
 * tests can hand the code under test messages shaped like a peer's. giftWrap turns a rumor's JSON
 * into a kind-13 seal encrypted from sender to recipient, then encrypts that seal under a fresh
 * one-time key into a kind-1059 event. encrypt derives a conversation key by ECDH against the
 * peer's x-only key, and each call expands fresh message keys from a random nonce. The events get
 * a random id and no sig field.
 */
package app.gartano;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.ChaCha7539Engine;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.HKDFParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONArray;
import org.json.JSONObject;

/** The sealing side of NIP-44 v2 and of gift wraps (wrap 1059 → seal 13 → rumor), for the tests. */
final class Seal {
    private static final ECNamedCurveParameterSpec CURVE = ECNamedCurveTable.getParameterSpec("secp256k1");
    private static final SecureRandom RANDOM = new SecureRandom();

    static byte[] secretKey() {
        byte[] sk = new byte[32];
        RANDOM.nextBytes(sk);
        return sk;
    }

    /** The x-only public key, hex. */
    static String pub(byte[] sk) {
        // Multiplies the generator by sk read as an unsigned big-endian integer and keeps only the
        // 32-byte affine x coordinate.
        return Hex.toHexString(CURVE.getG().multiply(new BigInteger(1, sk)).normalize().getAffineXCoord().getEncoded());
    }

    static String hex(byte[] sk) {
        return Hex.toHexString(sk);
    }

    /** A gift wrap to recipient of a rumor of the given kind from the sender, its tags p and expiration. */
    static JSONObject giftWrap(byte[] senderSk, String recipient, int rumorKind, long createdAt, long expiration)
            throws Exception {
        // The rumor has no id or signature, and its content is the same offer JSON whatever the
        // kind.
        JSONObject rumor = new JSONObject().put("pubkey", pub(senderSk)).put("created_at", createdAt)
            .put("kind", rumorKind).put("tags", new JSONArray()).put("content", "{\"type\":\"offer\"}");
        // Encrypting with the sender's key to the recipient lets the recipient get the same shared
        // secret from its own key and the sender's pubkey.
        JSONObject seal = event(senderSk, 13, createdAt, new JSONArray(), encrypt(pad(rumor.toString()), senderSk, recipient));
        // A new key per call means the outer pubkey differs from the sender's; the recipient
        // decrypts this layer against it.
        byte[] wrapSk = secretKey();
        JSONArray tags = new JSONArray().put(new JSONArray().put("p").put(recipient))
            .put(new JSONArray().put("expiration").put(String.valueOf(expiration)));
        return event(wrapSk, 1059, createdAt, tags, encrypt(pad(seal.toString()), wrapSk, recipient));
    }

    private static JSONObject event(byte[] sk, int kind, long createdAt, JSONArray tags, String content) throws Exception {
        // The id is 32 random bytes in hex, not a hash of the event.
        return new JSONObject().put("id", hex(secretKey())).put("pubkey", pub(sk)).put("created_at", createdAt)
            .put("kind", kind).put("tags", tags).put("content", content);
    }

    /** The plaintext's length (2 bytes, big-endian), the plaintext, zeros up to NIP-44's padded length. */
    static byte[] pad(String plaintext) {
        byte[] text = plaintext.getBytes(StandardCharsets.UTF_8);
        // Worked sizes: len 0 to 32 gives 32; len 100 gives next 128 and chunk 32, so size 128;
        // len 300 gives next 512 and chunk 64, so size 320.
        int len = text.length, size = 32;
        if (len > 32) {
            int next = Integer.highestOneBit(len - 1) << 1, chunk = next <= 256 ? 32 : next / 8;
            size = chunk * ((len - 1) / chunk + 1);
        }
        byte[] padded = new byte[2 + size];
        padded[0] = (byte) (len >> 8);
        padded[1] = (byte) len;
        System.arraycopy(text, 0, padded, 2, len);
        return padded;
    }

    /** NIP-44 v2 payload: base64(2 ‖ nonce ‖ chacha20(padded) ‖ hmac(nonce ‖ ciphertext)). */
    static String encrypt(byte[] padded, byte[] sk, String peer) {
        // The "02" prefix picks the even-y point for the x-only key; the x coordinate of the
        // product is the same for either y, so the choice doesn't change the shared secret.
        byte[] shared = CURVE.getCurve().decodePoint(Hex.decode("02" + peer)).multiply(new BigInteger(1, sk))
            .normalize().getAffineXCoord().getEncoded();
        // HMAC keyed with the label over the shared x is the HKDF extract step, with the label as
        // salt.
        byte[] conversation = hmac("nip44-v2".getBytes(StandardCharsets.UTF_8), shared);
        byte[] nonce = secretKey();
        byte[] keys = new byte[76];
        HKDFBytesGenerator hkdf = new HKDFBytesGenerator(new SHA256Digest());
        hkdf.init(HKDFParameters.skipExtractParameters(conversation, nonce));
        // The 76 bytes split as the ChaCha20 key (0 to 31), its 12-byte nonce (32 to 43) and the
        // HMAC key (44 to 75).
        hkdf.generateBytes(keys, 0, 76);
        ChaCha7539Engine chacha = new ChaCha7539Engine();
        chacha.init(true, new ParametersWithIV(new KeyParameter(keys, 0, 32), keys, 32, 12));
        // Version byte, 32-byte nonce, ciphertext as long as padded, 32-byte MAC; a 34-byte padded
        // input gives 99 bytes.
        byte[] out = new byte[1 + 32 + padded.length + 32];
        out[0] = 2;
        System.arraycopy(nonce, 0, out, 1, 32);
        chacha.processBytes(padded, 0, padded.length, out, 33);
        byte[] authenticated = new byte[32 + padded.length];
        // The MAC covers the nonce and ciphertext but not the version byte.
        System.arraycopy(out, 1, authenticated, 0, authenticated.length);
        System.arraycopy(hmac(java.util.Arrays.copyOfRange(keys, 44, 76), authenticated), 0, out, 33 + padded.length, 32);
        return Base64.getEncoder().encodeToString(out);
    }

    private static byte[] hmac(byte[] key, byte[] message) {
        HMac mac = new HMac(new SHA256Digest());
        mac.init(new KeyParameter(key));
        mac.update(message, 0, message.length);
        byte[] out = new byte[32];
        mac.doFinal(out, 0);
        return out;
    }
}
