// Stand-in for Orely's SAML client library: the status of a response.
package lu.sydaren.orely.api.service;

public record ResponseStatus(String samlStatusCode, String samlStatusMessage, String samlStatusDetail) {
    public static final String SUCCESS = "urn:oasis:names:tc:SAML:2.0:status:Success";
    public static final ResponseStatus OK = new ResponseStatus(SUCCESS, null, null);

    public String getSamlStatusCode() {
        return samlStatusCode;
    }

    public String getSamlStatusMessage() {
        return samlStatusMessage;
    }

    public String getSamlStatusDetail() {
        return samlStatusDetail;
    }
}
