// Stand-in for Orely's SAML client library.
package lu.sydaren.orely.api.exceptions;

public class RequestException extends Exception {
    public RequestException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
