// Stand-in for Orely's SAML client library: what a response says.
package lu.sydaren.orely.api.service;

public record SAMLResult(String requestId, ResponseStatus status, String distinguishedName) {
    public String getRequestId() {
        return requestId;
    }

    public ResponseStatus getStatus() {
        return status;
    }

    public String getDistinguishedName() {
        return distinguishedName;
    }
}
