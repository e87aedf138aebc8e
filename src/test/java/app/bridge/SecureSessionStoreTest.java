/*
 * Checks the bridge's encrypted token storage for the refresh token, the session cache,
 * per-provider bank tokens and the biometric credential. Each test reads the store's
 * SharedPreferences file directly. It uses that file to confirm that no plaintext token is stored
 * and to plant cipher text that cannot be decrypted. The tests cover blank input, tampering,
 * provider-code validation, and the rule that clearing the biometric credential also deletes its
 * keystore key.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import cz.solvaren.app.MainActivity;

import java.security.KeyStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Tokens the page keeps through the bridge, encrypted with keys of the (stand-in) AndroidKeyStore. */
@RunWith(RobolectricTestRunner.class)
public class SecureSessionStoreTest {
  private NativeBridge bridge;
  /**
   * The same preferences file the store writes, opened here to inspect and tamper with entries.
   */
  private SharedPreferences prefs;

  @Before public void setUp() {
    cz.solvaren.app.TestHost.start();
    bridge = Robolectric.buildActivity(MainActivity.class).setup().get().bridge;
    // The file name must match the one the store uses, or the tampering below would land
    // elsewhere.
    prefs = RuntimeEnvironment.getApplication().getSharedPreferences("solvaren-secure-session", Context.MODE_PRIVATE);
  }

  @Test public void refreshTokenAndSessionCache() {
    bridge.storeSecureRefreshToken("rt-7f3a");
    assertEquals("rt-7f3a", bridge.getSecureRefreshToken());
    assertTrue(bridge.hasSecureRefreshToken());
    assertEquals("ok", bridge.getSecureRefreshTokenState());
    // The token appears nowhere in the stored map, so it is kept only in encrypted form.
    assertFalse(prefs.getAll().toString().contains("rt-7f3a"));

    bridge.storeSecureSessionCache("{\"user\":\"novak\"}");
    assertEquals("{\"user\":\"novak\"}", bridge.getSecureSessionCache());

    // Clearing the refresh token also empties the session cache, as the last assertion shows.
    bridge.clearSecureRefreshToken();
    assertEquals("", bridge.getSecureRefreshToken());
    assertFalse(bridge.hasSecureRefreshToken());
    assertEquals("missing", bridge.getSecureRefreshTokenState());
    assertEquals("", bridge.getSecureSessionCache());
  }

  @Test public void bankTokensPerProvider() {
    // Provider and token are both trimmed and the provider is lowercased. " Fio " is read back as
    // "fio", and "KB_2" reaches "kb_2".
    bridge.storeSecureBankToken(" Fio ", " fio-token ");
    bridge.storeSecureBankToken("kb_2", "kb-token");
    assertEquals("fio-token", bridge.getSecureBankToken("fio"));
    assertEquals("kb-token", bridge.getSecureBankToken("KB_2"));
    assertFalse(prefs.getAll().toString().contains("fio-token"));

    // Clearing is per provider: fio goes, kb_2 stays.
    bridge.clearSecureBankToken("FIO");
    assertFalse(bridge.hasSecureBankToken("fio"));
    assertTrue(bridge.hasSecureBankToken("kb_2"));
  }

  @Test public void blankUnreadableInvalidAndBiometricCases() throws Exception {
    // A blank token clears what was stored.
    bridge.storeSecureRefreshToken("rt-1");
    // Whitespace-only counts as blank and removes rt-1.
    bridge.storeSecureRefreshToken("   ");
    assertFalse(bridge.hasSecureRefreshToken());
    assertEquals("missing", bridge.getSecureRefreshTokenState());
    bridge.storeSecureBankToken("fio", "bank-1");
    bridge.storeSecureBankToken("fio", " ");
    assertFalse(bridge.hasSecureBankToken("fio"));

    // Cipher text that fails the GCM tag check reads as "".
    String garbage = Base64.encodeToString(new byte[32], Base64.NO_WRAP);
    bridge.storeSecureRefreshToken("rt-2");
    // commit() writes synchronously, so the next read already sees the replaced cipher.
    prefs.edit().putString("refreshTokenCipher", garbage).commit();
    assertEquals("", bridge.getSecureRefreshToken());
    // The state reports "unreadable", which is different from "missing", when an entry exists but
    // cannot be decrypted.
    assertEquals("unreadable", bridge.getSecureRefreshTokenState());
    bridge.storeSecureBankToken("fio", "bank-2");
    // Bank ciphers are kept under bankTokenCipher_ followed by the normalized provider code.
    prefs.edit().putString("bankTokenCipher_fio", garbage).commit();
    assertEquals("", bridge.getSecureBankToken("fio"));

    // Provider codes outside [a-z0-9_-]{2,40} are refused.
    assertThrows(IllegalArgumentException.class, () -> bridge.storeSecureBankToken("a", "x"));
    assertThrows(IllegalArgumentException.class, () -> bridge.getSecureBankToken("fio bank"));
    assertThrows(IllegalArgumentException.class, () -> bridge.clearSecureBankToken(null));

    // The biometric credential goes with its key.
    SecureSessionStore.getOrCreateKey("solvaren_biometric_login_v1");
    // Both the cipher and its IV are planted, so the test can check that the clear removes both.
    prefs.edit().putString("biometricLoginCipher", garbage).putString("biometricLoginIv", garbage).commit();
    bridge.clearBiometricLoginCredential();
    KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
    // An AndroidKeyStore must be loaded with null before it can be queried.
    keys.load(null);
    assertFalse(keys.containsAlias("solvaren_biometric_login_v1"));
    assertFalse(prefs.contains("biometricLoginCipher"));
    assertFalse(prefs.contains("biometricLoginIv"));
  }
}
