// Stands in for the phone's "AndroidKeyStore" JCA provider (android.security.keystore2.AndroidKeyStoreProvider),
// a hardware-backed device service that Robolectric does not supply. Keys live in this process's memory;
// the encryption itself stays the JDK's AES/GCM.
package keystore;

import java.security.Provider;
import java.security.Security;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKey;

public final class AndroidKeyStoreProvider extends Provider {

    /** Secret keys by alias, shared by the key store and the key generator as on the phone. */
    static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    AndroidKeyStoreProvider() {
        // Only KeyStore and the AES KeyGenerator are offered, while the phone's provider also has
        // RSA and EC key pair generators; keys here last only as long as the process.
        super("AndroidKeyStore", "1.0", "Stand-in for Android Keystore");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", AndroidKeyStoreSpi.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new AndroidKeyStoreSpi();
            }
        });
        putService(new Service(this, "KeyGenerator", "AES", AndroidKeyStoreKeyGeneratorSpi.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new AndroidKeyStoreKeyGeneratorSpi();
            }
        });
    }

    /** Registers the provider under "AndroidKeyStore"; a second call leaves the first in place. */
    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }
}
