// Stand-in for Orely's SAML client library.
package lu.sydaren.orely.api.exceptions;

public class ResponseException extends Exception {
    public ResponseException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
