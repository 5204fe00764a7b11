/*
 * Exposes biometric unlock to the web layer: enroll seals a Base64 secret with an AES-GCM key
 * generated in the Android Keystore, unlock opens it again, and clear removes both. enroll and
 * unlock each build a Cipher on the UI thread and hand it to prompt inside a CryptoObject, then
 * call doFinal only in the success callback, because the key demands a strong biometric for every
 * use. The sealed bytes and the GCM IV share one SharedPreferences file, and hasBlob counts the
 * secret as enrolled only when both entries exist.
 */
package app.gartano;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.security.KeyStore;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Déverrouillage biométrique. Une clé AES reste dans l'Android Keystore
 * et exige l'authentification biométrique forte à chaque usage. Le secret
 * n'est qu'un objet scellé dans les préférences, illisible sans l'empreinte.
 */
@CapacitorPlugin(name = "GartanoBio")
public class BioPlugin extends Plugin {

  /**
   * One alias only: enroll deletes and regenerates under it, so at most one key exists at a time.
   */
  private static final String KEY_ALIAS = "gartano.bio.v1";
  private static final String PREFS = "gartano_bio";
  private static final String PREF_BLOB = "blob";
  private static final String PREF_IV = "iv";
  /**
   * Must agree with the block mode and padding declared in createKey, or cipher.init fails.
   */
  private static final String TRANSFORMATION = "AES/GCM/NoPadding";

  @PluginMethod
  public void available(PluginCall call) {
    JSObject r = new JSObject();
    // The raw BiometricManager status is passed back as "code" so the web side can tell, for
    // example, missing hardware from no enrolled biometric.
    int auth = canAuth();
    r.put("ok", auth == BiometricManager.BIOMETRIC_SUCCESS);
    // Reflects the preferences only, not whether the Keystore key still exists or is still valid.
    r.put("enrolled", hasBlob());
    r.put("code", auth);
    call.resolve(r);
  }

  @PluginMethod
  public void enroll(PluginCall call) {
    // The empty default lets a missing argument fall into the same rejection as an empty one.
    String secret = call.getString("secret", "");
    if (secret == null || secret.isEmpty()) {
      call.reject("secret manquant");
      return;
    }
    // Checked before anything touches the Keystore, so the current key survives when no biometric
    // is available.
    if (canAuth() != BiometricManager.BIOMETRIC_SUCCESS) {
      call.reject("Aucune empreinte ou visage n’est enregistré sur ce téléphone.");
      return;
    }
    final byte[] raw;
    try {
      // Malformed Base64 throws here and is rejected before the old key is deleted.
      raw = Base64.decode(secret, Base64.NO_WRAP);
    } catch (Exception e) {
      call.reject("secret invalide");
      return;
    }
    FragmentActivity activity = activity();
    if (activity == null) {
      call.reject("activité absente");
      return;
    }
    activity.runOnUiThread(() -> {
      try {
        // A fresh key per enrollment means any blob sealed earlier can no longer be opened; the
        // success callback overwrites it.
        deleteKey();
        createKey();
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // No IV is supplied in encrypt mode, so the provider picks one; getIV reads it back
        // because unlock must reuse the same IV.
        cipher.init(Cipher.ENCRYPT_MODE, getKey());
        prompt(activity, cipher, "Enregistre ton empreinte", call, () -> {
          byte[] iv = cipher.getIV();
          // Only valid after authentication succeeds; calling doFinal before the prompt would
          // throw because the key requires user authentication.
          byte[] enc = cipher.doFinal(raw);
          prefs()
              .edit()
              .putString(PREF_BLOB, Base64.encodeToString(enc, Base64.NO_WRAP))
              .putString(PREF_IV, Base64.encodeToString(iv, Base64.NO_WRAP))
              .apply();
          call.resolve();
        });
      } catch (Exception e) {
        call.reject(e.getMessage() != null ? e.getMessage() : "empreinte refusée");
      }
    });
  }

  @PluginMethod
  public void unlock(PluginCall call) {
    if (!hasBlob()) {
      call.reject("empreinte non configurée");
      return;
    }
    FragmentActivity activity = activity();
    if (activity == null) {
      call.reject("activité absente");
      return;
    }
    activity.runOnUiThread(() -> {
      try {
        // getString defaults to "" only if an entry vanished after hasBlob; such decodes yield
        // empty arrays and init fails into the catch below.
        byte[] iv = Base64.decode(prefs().getString(PREF_IV, ""), Base64.NO_WRAP);
        byte[] enc = Base64.decode(prefs().getString(PREF_BLOB, ""), Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // 128-bit tag matches the GCM default used when sealing; a key invalidated by a new
        // biometric enrollment, or missing (getKey returns null), makes init throw.
        cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(128, iv));
        prompt(activity, cipher, "Ouvre Gartano", call, () -> {
          // doFinal also checks the GCM tag; a failure there becomes prompt's "empreinte refusée"
          // rejection.
          byte[] dec = cipher.doFinal(enc);
          JSObject r = new JSObject();
          r.put("secret", Base64.encodeToString(dec, Base64.NO_WRAP));
          call.resolve(r);
        });
      } catch (Exception e) {
        call.reject("clé biométrique périmée — réactive l’empreinte dans Sécurité");
      }
    });
  }

  @PluginMethod
  public void clear(PluginCall call) {
    // Resolves even when nothing was enrolled, since deleteKey swallows its own errors.
    prefs().edit().clear().apply();
    deleteKey();
    call.resolve();
  }

  /**
   * Like Runnable but allowed to throw, so the checked exceptions of doFinal reach prompt's catch
   * and become a rejection.
   */
  private interface Action {
    void run() throws Exception;
  }

  private void prompt(
    FragmentActivity activity,
    Cipher cipher,
    String title,
    PluginCall call,
    Action onSuccess
  ) {
    Executor executor = ContextCompat.getMainExecutor(activity);
    BiometricPrompt prompt = new BiometricPrompt(
        activity,
        executor,
        new BiometricPrompt.AuthenticationCallback() {
          @Override
          public void onAuthenticationError(int code, CharSequence msg) {
            // User-driven dismissals, including the negative button, collapse to "annulé"; other
            // errors forward the system message.
            if (
              code == BiometricPrompt.ERROR_USER_CANCELED ||
              code == BiometricPrompt.ERROR_NEGATIVE_BUTTON ||
              code == BiometricPrompt.ERROR_CANCELED
            ) {
              call.reject("annulé");
            } else {
              call.reject(msg != null ? msg.toString() : "empreinte refusée");
            }
          }

          @Override
          public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
            try {
              onSuccess.run();
            } catch (Exception e) {
              call.reject("empreinte refusée");
            }
          }
        });
    BiometricPrompt.PromptInfo.Builder info = new BiometricPrompt.PromptInfo.Builder()
        .setTitle(title)
        .setSubtitle("Empreinte ou visage")
        .setNegativeButtonText("Utiliser le code");
    if (Build.VERSION.SDK_INT >= 30) {
      info.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);
    }
    prompt.authenticate(info.build(), new BiometricPrompt.CryptoObject(cipher));
  }

  /**
   * Uses the same strong-biometric class as the prompt and key on API 30+, so "available" and
   * enroll agree with what the key accepts.
   */
  private int canAuth() {
    BiometricManager m = BiometricManager.from(getContext());
    if (Build.VERSION.SDK_INT >= 30) {
      return m.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
    }
    return m.canAuthenticate();
  }

  private void createKey() throws Exception {
    KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(
        KEY_ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
    )
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setUserAuthenticationRequired(true)
        .setInvalidatedByBiometricEnrollment(true)
        .setKeySize(256);
    if (Build.VERSION.SDK_INT >= 30) {
      // A timeout of 0 with strong biometrics means each cipher operation needs its own
      // authentication, hence the CryptoObject.
      spec.setUserAuthenticationParameters(
          0,
          KeyProperties.AUTH_BIOMETRIC_STRONG
      );
    } else {
      // Avant l'API 30 : -1 exige une authentification à chaque usage de la clé
      spec.setUserAuthenticationValidityDurationSeconds(-1);
    }
    kg.init(spec.build());
    kg.generateKey();
  }

  private SecretKey getKey() throws Exception {
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
    // AndroidKeyStore must be loaded with null before entries can be read.
    ks.load(null);
    // Returns null when the alias is absent; callers then fail at cipher.init.
    return (SecretKey) ks.getKey(KEY_ALIAS, null);
  }

  private void deleteKey() {
    try {
      KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
      ks.load(null);
      if (ks.containsAlias(KEY_ALIAS)) ks.deleteEntry(KEY_ALIAS);
    } catch (Exception ignored) {}
  }

  private boolean hasBlob() {
    // Both entries are required because unlock decodes both.
    return prefs().contains(PREF_BLOB) && prefs().contains(PREF_IV);
  }

  private SharedPreferences prefs() {
    return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  private FragmentActivity activity() {
    return getActivity();
  }
}
