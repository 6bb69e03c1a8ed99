// Stand-in for Orely's SAML client library.
package lu.sydaren.orely.api.factory;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import lu.sydaren.orely.api.saml.SAMLCredential;

public final class SAMLCredentialFactory {
    public static SAMLCredential createSAMLCredential(final KeyStore keyStore,
                                                      final String alias,
                                                      final String password) throws KeyStoreException {
        try {
            Key key = keyStore.getKey(alias, password.toCharArray());
            if (key instanceof PrivateKey) {
                return new SAMLCredential((PrivateKey) key, (X509Certificate) keyStore.getCertificate(alias));
            }
        } catch (GeneralSecurityException ex) {
            throw new KeyStoreException("Cannot read key " + alias, ex);
        }
        throw new KeyStoreException("No private key under alias " + alias);
    }
}
