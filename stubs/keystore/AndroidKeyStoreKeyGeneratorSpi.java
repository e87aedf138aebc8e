// Stands in for the phone's AndroidKeyStore AES KeyGeneratorSpi: takes a KeyGenParameterSpec's alias and key
// size (128 bits when unset, as on the phone), generates the key with the JDK and keeps it under the alias.
package keystore;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreKeyGeneratorSpi extends KeyGeneratorSpi {

    private String alias;
    private int keySizeBits;
    private SecureRandom random;

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        // Read by name: the spec class is android.security.keystore.KeyGenParameterSpec, which the
        // Robolectric sandbox loads in its own class loader.
        try {
            alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
            // Only the alias and the size are read: the spec's purposes, block modes and paddings
            // go unchecked here, while the phone enforces them on every use of the key.
            keySizeBits = (Integer) params.getClass().getMethod("getKeySize").invoke(params);
        } catch (ReflectiveOperationException | RuntimeException error) {
            throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required", error);
        }
        if (keySizeBits == -1) keySizeBits = 128;
        if (keySizeBits != 128 && keySizeBits != 192 && keySizeBits != 256) {
            throw new InvalidAlgorithmParameterException("Unsupported AES key size: " + keySizeBits);
        }
        this.random = random != null ? random : new SecureRandom();
    }

    @Override
    protected void engineInit(SecureRandom random) {
        // The phone's generator throws UnsupportedOperationException here, not
        // IllegalStateException.
        throw new IllegalStateException("Cannot initialize without a KeyGenParameterSpec");
    }

    @Override
    protected void engineInit(int keysize, SecureRandom random) {
        throw new UnsupportedOperationException("Cannot initialize without a KeyGenParameterSpec");
    }

    @Override
    protected SecretKey engineGenerateKey() {
        if (alias == null) throw new IllegalStateException("Not initialized");
        final byte[] material = new byte[keySizeBits / 8];
        random.nextBytes(material);
        final SecretKey key = new SecretKeySpec(material, "AES");
        AndroidKeyStoreProvider.KEYS.put(alias, key);
        return key;
    }
}
