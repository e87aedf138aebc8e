/*
 * Keeps secrets in the "solvaren-secure-session" SharedPreferences file, encrypted with AES-GCM
 * keys held in the Android Keystore. Each secret is stored as a Base64 ciphertext and a Base64 IV
 * under paired preference names. The loaders return an empty string instead of throwing when data,
 * key or decryption is missing. The refresh token also records a state of "ok", "missing" or
 * "unreadable", with a timestamp after a failed read. Every method that touches preferences is
 * synchronized on the class, so reads and writes do not interleave.
 */
package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

public abstract class SecureSessionStore {

    /**
     * The preference entries are removed first, so they are gone even if the Keystore step below
     * fails; Keystore errors are ignored.
     */
    public static synchronized void clearBiometricLogin(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("solvaren-secure-session", 0);
        prefs.edit()
            .remove("biometricLoginCipher")
            .remove("biometricLoginIv")
            .apply();
        try {
            java.security.KeyStore ks = java.security.KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            if (ks.containsAlias("solvaren_biometric_login_v1")) {
                ks.deleteEntry("solvaren_biometric_login_v1");
            }
        } catch (Exception ignored) {
        }
    }

    public static String normalizeProvider(String provider) {
        String safe = provider == null ? "" : provider.trim().toLowerCase(java.util.Locale.ROOT);
        // After trimming and lowercasing, only 2 to 40 characters from a-z, 0-9, '_' and '-' pass;
        // for example " MyBank " becomes "mybank". Null becomes "" and so throws. The result is
        // built into preference names, so this keeps those names in a fixed form.
        if (!safe.matches("[a-z0-9_-]{2,40}")) {
            throw new IllegalArgumentException("Invalid bank provider");
        }
        return safe;
    }

    public static synchronized void clearBankToken(Context context, String provider) {
        String safeProvider = normalizeProvider(provider);
        context.getSharedPreferences("solvaren-secure-session", 0).edit()
            .remove("bankTokenCipher_".concat(safeProvider))
            .remove("bankTokenIv_".concat(safeProvider))
            .apply();
    }

    public static synchronized String loadBankToken(Context context, String provider) {
        String safeProvider = normalizeProvider(provider);
        SharedPreferences prefs = context.getSharedPreferences("solvaren-secure-session", 0);
        // The empty default means a missing entry is caught by the check below.
        String encoded = prefs.getString("bankTokenCipher_".concat(safeProvider), "");
        String encodedIv = prefs.getString("bankTokenIv_".concat(safeProvider), "");
        if (encoded == null || encoded.isEmpty() || encodedIv == null || encodedIv.isEmpty()) {
            return "";
        }
        try {
            java.security.KeyStore ks = java.security.KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            // The key is only looked up, never created here, so with no bank key nothing can be
            // decrypted and "" is returned.
            javax.crypto.SecretKey key = (javax.crypto.SecretKey) ks.getKey("solvaren_bank_token_v1", null);
            if (key == null) return "";
            byte[] encrypted = Base64.decode(encoded, Base64.NO_WRAP);
            byte[] iv = Base64.decode(encodedIv, Base64.NO_WRAP);
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length has to match the one used at encryption, or doFinal fails and
            // "" is returned.
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key, new javax.crypto.spec.GCMParameterSpec(128, iv));
            byte[] clear = cipher.doFinal(encrypted);
            return new String(clear, java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Returns the existing key under alias, or creates an AES key limited to GCM with no padding.
     * With randomized encryption required, the Keystore picks the IV itself, so callers must read
     * cipher.getIV() after init and must not supply their own.
     */
    public static javax.crypto.SecretKey getOrCreateKey(String alias) throws java.io.IOException, java.security.InvalidAlgorithmParameterException, java.security.KeyStoreException, java.security.NoSuchAlgorithmException, java.security.NoSuchProviderException, java.security.UnrecoverableKeyException, java.security.cert.CertificateException {
        java.security.KeyStore ks = java.security.KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        javax.crypto.SecretKey existing = (javax.crypto.SecretKey) ks.getKey(alias, null);
        if (existing != null) return existing;

        javax.crypto.KeyGenerator generator = javax.crypto.KeyGenerator.getInstance(android.security.keystore.KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        android.security.keystore.KeyGenParameterSpec spec = new android.security.keystore.KeyGenParameterSpec.Builder(
            alias,
            android.security.keystore.KeyProperties.PURPOSE_ENCRYPT | android.security.keystore.KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(android.security.keystore.KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(android.security.keystore.KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build();
        generator.init(spec);
        return generator.generateKey();
    }

    public static synchronized void saveRefreshToken(Context context, String token) {
        // token must be non-null; a blank token clears the stored one instead of saving it.
        if (token.trim().isEmpty()) {
            clearRefreshToken(context);
            return;
        }
        try {
            javax.crypto.SecretKey key = getOrCreateKey("solvaren_refresh_token_v1");
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed here; the Keystore makes one, which is read back below and stored
            // next to the ciphertext.
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key);
            byte[] encrypted = cipher.doFinal(token.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            context.getSharedPreferences("solvaren-secure-session", 0).edit()
                .putString("refreshTokenCipher", Base64.encodeToString(encrypted, Base64.NO_WRAP))
                .putString("refreshTokenIv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .putString("refreshTokenState", "ok")
                .remove("refreshTokenReadErrorAt")
                .apply();
        } catch (Exception error) {
            // Unlike the loaders, a failed save is reported to the caller, wrapped in
            // IllegalStateException.
            throw new IllegalStateException("Secure session store failed", error);
        }
    }

    public static synchronized String loadRefreshToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("solvaren-secure-session", 0);
        String encoded = prefs.getString("refreshTokenCipher", "");
        String encodedIv = prefs.getString("refreshTokenIv", "");
        if (encoded == null || encoded.isEmpty() || encodedIv == null || encodedIv.isEmpty()) {
            // Recording "missing" also drops any earlier read-error time, so the state only shows
            // the latest read.
            prefs.edit().putString("refreshTokenState", "missing").remove("refreshTokenReadErrorAt").apply();
            return "";
        }
        try {
            java.security.KeyStore ks = java.security.KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            javax.crypto.SecretKey key = (javax.crypto.SecretKey) ks.getKey("solvaren_refresh_token_v1", null);
            if (key == null) {
                // Přítomný šifrovaný token bez funkčního klíče není "odhlášen", ale nečitelný.
                prefs.edit().putString("refreshTokenState", "unreadable").putLong("refreshTokenReadErrorAt", System.currentTimeMillis()).apply();
                return "";
            }
            byte[] encrypted = Base64.decode(encoded, Base64.NO_WRAP);
            byte[] iv = Base64.decode(encodedIv, Base64.NO_WRAP);
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key, new javax.crypto.spec.GCMParameterSpec(128, iv));
            byte[] clear = cipher.doFinal(encrypted);
            String token = new String(clear, java.nio.charset.StandardCharsets.UTF_8);
            // A token that decrypts to an empty string is also recorded as "missing".
            prefs.edit().putString("refreshTokenState", token.isEmpty() ? "missing" : "ok").remove("refreshTokenReadErrorAt").apply();
            return token;
        } catch (Exception ignored) {
            // Any decoding, Keystore or GCM tag failure is recorded as "unreadable" with the
            // current time, and the stored ciphertext is left in place.
            prefs.edit().putString("refreshTokenState", "unreadable").putLong("refreshTokenReadErrorAt", System.currentTimeMillis()).apply();
            return "";
        }
    }

    public static synchronized void clearRefreshToken(Context context) {
        // Also drops serverSessionCacheJson. The Keystore key is kept, so a later save reuses it.
        context.getSharedPreferences("solvaren-secure-session", 0).edit()
            .remove("refreshTokenCipher")
            .remove("refreshTokenIv")
            .remove("serverSessionCacheJson")
            .putString("refreshTokenState", "missing")
            .remove("refreshTokenReadErrorAt")
            .apply();
    }
}
