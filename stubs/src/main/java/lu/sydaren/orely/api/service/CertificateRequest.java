// Stand-in for Orely's SAML client library.
package lu.sydaren.orely.api.service;

public enum CertificateRequest {
    OPTIONAL
}
