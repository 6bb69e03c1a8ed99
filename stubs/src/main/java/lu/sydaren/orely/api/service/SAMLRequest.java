// Stand-in for Orely's SAML client library: a request ready for the HTTP-POST binding.
package lu.sydaren.orely.api.service;

public record SAMLRequest(String id, String request) {
    public String getId() {
        return id;
    }

    public String getRequest() {
        return request;
    }
}
