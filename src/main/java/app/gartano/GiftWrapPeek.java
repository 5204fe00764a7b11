/*
 * Checks, using only the local private key, whether a gift-wrap event hides a call offer, and
 * returns the caller's hex pubkey. callerOfCallOffer peels two layers with decryptEvent: the wrap
 * decrypts to a seal and the seal to a rumor. Each layer derives a NIP-44 v2 conversation key from
 * secp256k1 ECDH and HKDF-extract, verifies the HMAC, decrypts with ChaCha20 and strips the length
 * prefix. Any failure is either null or an exception, and the entry point turns every one of them
 * into null.
 */
package app.gartano;

import android.util.Base64;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.ChaCha7539Engine;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.HKDFParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.math.ec.ECPoint;
import org.json.JSONObject;

/**
 * Déchiffre un gift wrap (puis le seal qu'il contient) avec la clé privée
 * locale pour savoir si le contenu intérieur est une offre d'appel
 * (kind 21420). Schéma NIP-44 v2 en Java avec Bouncy Castle.
 */
final class GiftWrapPeek {

  private GiftWrapPeek() {}

  static final int GIFT_WRAP = 1059;
  private static final int SEAL = 13;
  private static final int CALL_OFFER = 21420;
  /**
   * Used as the HMAC key in the extract step; any other salt yields a different conversation key
   * and every MAC check fails.
   */
  private static final byte[] NIP44_SALT = "nip44-v2".getBytes(StandardCharsets.UTF_8);

  /**
   * Renvoie la clé publique de l'appelant (hex) si cet event est une offre
   * d'appel, null dans tous les autres cas, toujours sans rien lever.
   */
  static String callerOfCallOffer(JSONObject eventJson, String myPrivKeyHex) {
    try {
      // optInt gives 0 for a missing kind, which never matches.
      if (eventJson.optInt("kind") != GIFT_WRAP) return null;
      byte[] priv = hex(myPrivKeyHex);
      if (priv == null) return null;

      // The first layer's peer is the wrap's pubkey; the second layer's peer is the seal's pubkey.
      JSONObject seal = decryptEvent(eventJson, priv);
      if (seal == null || seal.optInt("kind") != SEAL) return null;

      JSONObject rumor = decryptEvent(seal, priv);
      if (rumor == null || rumor.optInt("kind") != CALL_OFFER) return null;

      // Seul l'auteur du seal est authentifié par le déchiffrement : l'offre doit venir de lui.
      String caller = rumor.optString("pubkey", "");
      // The lowercase 64-hex check plus equality ties the rumor's claimed author to the seal
      // author that decryption actually proved.
      return caller.matches("[0-9a-f]{64}") && caller.equals(seal.optString("pubkey")) ? caller : null;
    } catch (Exception ignored) {
      return null;
    }
  }

  private static JSONObject decryptEvent(JSONObject event, byte[] myPriv) throws Exception {
    String peer = event.optString("pubkey", "");
    String content = event.optString("content", "");
    // Bad pubkeys and empty content end in null instead of an exception.
    if (!peer.matches("[0-9a-f]{64}") || content.isEmpty()) return null;
    byte[] convKey = conversationKey(myPriv, peer);
    // A plaintext that is not a JSON object throws JSONException, caught by the caller.
    return new JSONObject(nip44Decrypt(content, convKey));
  }

  /** clé de conversation NIP-44 : HKDF-extract(sha256, shared_x, salt) */
  private static byte[] conversationKey(byte[] myPriv, String peerPubHex) throws Exception {
    ECNamedCurveParameterSpec x9 = ECNamedCurveTable.getParameterSpec("secp256k1");
    ECDomainParameters d = new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN(), x9.getH());
    ECPrivateKeyParameters priv = new ECPrivateKeyParameters(new BigInteger(1, myPriv), d);

    // pubkey x-only -> point (préfixe pair)
    byte[] comp = new byte[33];
    // An x-only key fixes only X; choosing the even-Y point is enough because the negated point
    // gives the same shared X coordinate.
    comp[0] = 0x02;
    System.arraycopy(hex(peerPubHex), 0, comp, 1, 32);
    // Throws if X is not on the curve.
    ECPoint point = x9.getCurve().decodePoint(comp);
    ECPublicKeyParameters pub = new ECPublicKeyParameters(point, d);

    ECDHBasicAgreement agree = new ECDHBasicAgreement();
    agree.init(priv);
    // calculateAgreement returns the shared X coordinate as a BigInteger; to32 turns it into
    // exactly 32 bytes before hashing.
    byte[] shared = to32(agree.calculateAgreement(pub));

    // HKDF extract = HMAC-SHA256 (clé = salt, message = shared_x)
    HMac hmac = new HMac(new SHA256Digest());
    hmac.init(new KeyParameter(NIP44_SALT));
    hmac.update(shared, 0, shared.length);
    byte[] out = new byte[hmac.getMacSize()];
    hmac.doFinal(out, 0);
    return out;
  }

  private static String nip44Decrypt(String payload, byte[] convKey) throws Exception {
    byte[] data = Base64.decode(payload, Base64.DEFAULT);
    // vers(1) + nonce(32) + ciphertext(>=34) + mac(32), version 0x02
    if (data.length < 99 || data[0] != 2) {
      throw new IllegalArgumentException("nip44");
    }
    byte[] nonce = Arrays.copyOfRange(data, 1, 33);
    // The ciphertext is whatever lies between the nonce and the trailing MAC; a 99-byte payload
    // gives bytes 33 to 66, 34 bytes.
    byte[] ct = Arrays.copyOfRange(data, 33, data.length - 32);
    byte[] mac = Arrays.copyOfRange(data, data.length - 32, data.length);

    // The per-message nonce is the HKDF info, so each message gets its own cipher key, IV and MAC
    // key, split 0–32, 32–44 and 44–76.
    byte[] keys = hkdfExpand(convKey, nonce, 76); // chacha(32) + iv(12) + hmac(32)
    byte[] ck = Arrays.copyOfRange(keys, 0, 32);
    byte[] cn = Arrays.copyOfRange(keys, 32, 44);
    byte[] hk = Arrays.copyOfRange(keys, 44, 76);

    // The MAC covers nonce then ciphertext and is checked first, so a tampered payload never
    // reaches ChaCha20 or unpad.
    byte[] computed = hmacAad(hk, ct, nonce);
    if (!Arrays.equals(computed, mac)) throw new IllegalArgumentException("mac");

    byte[] padded = chacha20(ck, cn, ct);
    return unpad(padded);
  }

  /** HKDF-Expand (RFC 5869) à partir d'un PRK déjà extrait, prk 32o, SHA-256. */
  private static byte[] hkdfExpand(byte[] prk, byte[] info, int len) {
    HKDFBytesGenerator hkdf = new HKDFBytesGenerator(new SHA256Digest());
    hkdf.init(HKDFParameters.skipExtractParameters(prk, info));
    byte[] out = new byte[len];
    hkdf.generateBytes(out, 0, len);
    return out;
  }

  /** HMAC-SHA256 avec aad = nonce, sur le chiffré. */
  private static byte[] hmacAad(byte[] key, byte[] ciphertext, byte[] aad) {
    HMac hmac = new HMac(new SHA256Digest());
    hmac.init(new KeyParameter(key));
    hmac.update(aad, 0, aad.length);
    hmac.update(ciphertext, 0, ciphertext.length);
    byte[] out = new byte[hmac.getMacSize()];
    hmac.doFinal(out, 0);
    return out;
  }

  /** ChaCha20 IETF (clé 32o, nonce 12o, compteur 0), déchiffrage = chiffrage. */
  private static byte[] chacha20(byte[] key, byte[] nonce, byte[] ciphertext) {
    ChaCha7539Engine engine = new ChaCha7539Engine();
    // For a stream cipher the direction flag makes no difference; the keystream starts at block
    // counter 0.
    engine.init(false, new ParametersWithIV(new KeyParameter(key), nonce));
    byte[] out = new byte[ciphertext.length];
    engine.processBytes(ciphertext, 0, ciphertext.length, out, 0);
    return out;
  }

  private static String unpad(byte[] padded) {
    ByteBuffer buf = ByteBuffer.wrap(padded).order(ByteOrder.BIG_ENDIAN);
    // Unsigned big-endian length: bytes 00 05 mean 5 bytes of text from offset 2; a zero prefix
    // switches to a 4-byte length and offset 6.
    int len = buf.getShort() & 0xFFFF;
    int offset = 2;
    if (len == 0) {
      len = buf.getInt();
      offset = 6;
    }
    // Rejects empty text and lengths past the buffer; a 4-byte length with its top bit set reads
    // as negative and fails here too. Bytes after the text are padding and are ignored.
    if (len < 1 || offset + len > padded.length) {
      throw new IllegalArgumentException("pad");
    }
    return new String(padded, offset, len, StandardCharsets.UTF_8);
  }

  /** BigInteger (résultat ECDH) vers exactement 32 octets. */
  private static byte[] to32(BigInteger value) {
    // toByteArray is two's complement: a value with its top bit set gains a leading zero (33
    // bytes), and small values come out shorter, e.g. 31 bytes copied into out[1..31].
    byte[] raw = value.toByteArray();
    byte[] out = new byte[32];
    if (raw.length == 32) {
      // Returned as is, without copying.
      return raw;
    } else if (raw.length == 33 && raw[0] == 0) {
      System.arraycopy(raw, 1, out, 0, 32);
    } else if (raw.length > 32) {
      System.arraycopy(raw, raw.length - 32, out, 0, 32);
    } else {
      System.arraycopy(raw, 0, out, 32 - raw.length, raw.length);
    }
    return out;
  }

  private static byte[] hex(String s) {
    if (s == null || s.length() != 64) return null;
    byte[] out = new byte[32];
    for (int i = 0; i < 32; i++) {
      // Character.digit returns -1 for a non-hex character, so any such character makes the whole
      // key null; uppercase is accepted here.
      int hi = Character.digit(s.charAt(2 * i), 16);
      int lo = Character.digit(s.charAt(2 * i + 1), 16);
      if (hi < 0 || lo < 0) return null;
      // For example "a7" gives hi 10 and lo 7, so the byte is 0xA7.
      out[i] = (byte) ((hi << 4) + lo);
    }
    return out;
  }
}
