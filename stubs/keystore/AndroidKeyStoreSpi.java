// Stands in for the phone's AndroidKeyStore KeyStoreSpi: keeps secret keys by alias (load, containsAlias,
// getKey, deleteEntry); certificates and persistence are not kept.
package keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

import javax.crypto.SecretKey;

public final class AndroidKeyStoreSpi extends KeyStoreSpi {

    /**
     * A stream or password passed here is ignored, whereas the phone's store rejects either one
     * with IllegalArgumentException.
     */
    @Override
    public void engineLoad(InputStream stream, char[] password) {
        // The phone's store needs no stream or password: the keys are already there.
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        // This returns the generator's SecretKeySpec, whose raw bytes can be read, whereas the
        // phone returns a keystore-held key whose getEncoded() gives null.
        return AndroidKeyStoreProvider.KEYS.get(alias);
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return AndroidKeyStoreProvider.KEYS.containsKey(alias);
    }

    @Override
    public void engineDeleteEntry(String alias) {
        AndroidKeyStoreProvider.KEYS.remove(alias);
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        if (!(key instanceof SecretKey)) throw new KeyStoreException("Only secret keys are kept");
        AndroidKeyStoreProvider.KEYS.put(alias, (SecretKey) key);
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("Encoded keys are not supported");
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(AndroidKeyStoreProvider.KEYS.keySet());
    }

    @Override
    public int engineSize() {
        return AndroidKeyStoreProvider.KEYS.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return AndroidKeyStoreProvider.KEYS.containsKey(alias);
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        return null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        // The phone gives the date the entry was made; here the result is always null.
        return null;
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        throw new KeyStoreException("Certificates are not supported");
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
        throw new UnsupportedOperationException("The key store cannot be exported");
    }
}
