// Stand-in for Orely's SAML client library: the key that signs the requests and its certificate.
package lu.sydaren.orely.api.saml;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public record SAMLCredential(PrivateKey privateKey, X509Certificate certificate) {
}
