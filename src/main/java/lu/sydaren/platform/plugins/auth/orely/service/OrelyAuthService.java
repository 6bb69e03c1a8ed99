/*
 * Runs the Orely SAML exchange. The constructor loads a keystore into one SAML credential, which
 * both the request service and the response service share. createSAMLRequest builds an
 * authentication request. readSamlResponse turns the returned response into the serial number
 * taken from the certificate's distinguished name, or into a cancel marker. Construction also sets
 * a JVM-wide system property with the certificate validator path, and keeps the destination and
 * front URLs as strings for the controller to put into its pages.
 */
package lu.sydaren.platform.plugins.auth.orely.service;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import lu.sydaren.orely.api.exceptions.RequestException;
import lu.sydaren.orely.api.exceptions.ResponseException;
import lu.sydaren.orely.api.factory.SAMLCredentialFactory;
import lu.sydaren.orely.api.saml.SAMLCredential;
import lu.sydaren.orely.api.service.CertificateRequest;
import lu.sydaren.orely.api.service.RequestParameters;
import lu.sydaren.orely.api.service.RequestService;
import lu.sydaren.orely.api.service.ResponseService;
import lu.sydaren.orely.api.service.ResponseStatus;
import lu.sydaren.orely.api.service.SAMLRequest;
import lu.sydaren.orely.api.service.SAMLResult;
import lu.sydaren.platform.plugins.auth.orely.configuration.OrelyAuthProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.InsufficientAuthenticationException;

public class OrelyAuthService {
    private static final Logger log = LoggerFactory.getLogger(OrelyAuthService.class);

    private static final String OCSP_ENABLED_STRING = System.getProperty("ocsp.enable");

    /**
     * OCSP checks are on when the ocsp.enable property is absent or exactly "true"; any other
     * value, such as "false" or "TRUE", turns them off. The property is read once, when the class
     * loads.
     */
    private static final boolean OCSP_ENABLED = "true".equals(OCSP_ENABLED_STRING) || OCSP_ENABLED_STRING == null; // Do OCSP checks if not disabled explicitly
    /**
     * Returned by readSamlResponse in place of an SSN; the controller compares the result against
     * it before any database lookup.
     */
    public static final String USER_CLICKED_CANCELLED = "USER_CLICKED_CANCELLED";
    /**
     * A non-OK status carrying this message is treated as a user cancel rather than as a failure.
     */
    private static final String USER_CANCELLED_REQUEST_STATUS_MESSAGE = "LTEC_856084";
    private static final String CERTIFICATE_VALIDATOR_PATH = "lu.sydaren.certificate.validator.config.path";

    /**
     * Prefix searched for in the distinguished name; its length, 13, is skipped to reach the
     * value.
     */
    private static final String SERIAL_NUMBER = "SERIALNUMBER=";
    private static final int SERIAL_NUMBER_LENGTH = SERIAL_NUMBER.length();

    private static final int QAA_LEVEL_HIGH = 4; // High level authentication

    private final String destinationUrl;
    private final String frontUrl;
    private final RequestService requestService;
    private final ResponseService responseService;

    /**
     * If the keystore cannot be read or turned into a credential, an IllegalStateException is
     * thrown, so the bean cannot be created.
     */
    public OrelyAuthService(final OrelyAuthProperties properties) {
        this.destinationUrl = properties.getDestinationUrl().toExternalForm();
        this.frontUrl = properties.getFrontUrl().toExternalForm();
        SAMLCredential samlCredential = createCredential(properties);
        this.requestService = new RequestService(samlCredential, properties.getDestinationUrl(), properties.getCallbackUrl(), properties.getIssuerUrl(), "", false);
        this.responseService = new ResponseService(samlCredential, OCSP_ENABLED);
        // This is a process-wide setting, so every instance writes the same key and the last one
        // constructed wins.
        System.setProperty(CERTIFICATE_VALIDATOR_PATH, properties.getCertificateValidatorPath());
    }

    public String getDestinationUrl() {
        return destinationUrl;
    }

    public String getFrontUrl() {
        return frontUrl;
    }

    /**
     * Builds a request at level 4 with an optional certificate and "-" as TSP id and type. A
     * RequestException is logged and rethrown as IllegalStateException, which the controller's
     * exception handler turns into a FAILED message.
     */
    public SAMLRequest createSAMLRequest(final String language) {
        try {
            RequestParameters params = new RequestParameters();
            params.setCertificateRequest(CertificateRequest.OPTIONAL);
            params.setLang(language);
            params.setQaaLevel(QAA_LEVEL_HIGH);
            params.setTspId("-");
            params.setTspType("-");
            SAMLRequest request = requestService.createRequest(params, true);
            log.debug("SAML request {}", request.getId());
            return request;
        } catch (RequestException ex) {
            log.error("Cannot create SAML request", ex);
            throw new IllegalStateException("Cannot create SAML request", ex);
        }
    }

    /**
     * There are three outcomes. OK yields the serial number. A non-OK status whose message matches
     * the cancel constant yields USER_CLICKED_CANCELLED. Any other status throws
     * InsufficientAuthenticationException carrying the code, message and detail. A parse failure
     * throws a plain RuntimeException.
     */
    public String readSamlResponse(final String samlResponse) {
        SAMLResult result;
        try {
            result = responseService.parseResponse(samlResponse);
        } catch (ResponseException ex) {
            throw new RuntimeException("Cannot parse response", ex);
        }

        ResponseStatus status = result.getStatus();
        if (ResponseStatus.OK.equals(status)) {
            String serialNumber = extractSsn(result);
            log.debug("Extracted SSN {} for request {}", serialNumber, result.getRequestId());
            return serialNumber;
        } else {
            if (USER_CANCELLED_REQUEST_STATUS_MESSAGE.equals(status.getSamlStatusMessage())) {
                return USER_CLICKED_CANCELLED;
            } else {
                throw new InsufficientAuthenticationException(String.format("Invalid response - [%s] - message [%s] -> [%s]", status.getSamlStatusCode(), status.getSamlStatusMessage(), status.getSamlStatusDetail()));
            }
        }
    }

    /**
     * Configure the Orely component for signing authentication requests and validating responses
     */
    private SAMLCredential createCredential(final OrelyAuthProperties properties) {
        // Try-with-resources closes the stream whether loading succeeds or fails. The keystore
        // type falls back to KeyStore.getDefaultType() when it is not configured.
        OrelyAuthProperties.KeyStoreProperties props = properties.getKeystore();
        KeyStore keyStore;
        try (InputStream inputStream = props.getLocation().getInputStream()) {
            keyStore = KeyStore.getInstance(props.getType());
            keyStore.load(inputStream, props.getPassword().toCharArray());
        } catch (KeyStoreException | NoSuchAlgorithmException | IOException | CertificateException ex) {
            throw new IllegalStateException("Failed to configure Orely authentication credential holder", ex);
        }

        try {
            // The alias and key password pick the entry inside the loaded keystore; a failure here
            // gets the same message as a failed load.
            return SAMLCredentialFactory.createSAMLCredential(keyStore, props.getDefaultKeyAlias(), props.getDefaultKeyPassword());
        } catch (KeyStoreException ex) {
            throw new IllegalStateException("Failed to configure Orely authentication credential holder", ex);
        }
    }

    /**
     * For "CN=Test,SERIALNUMBER=1234 ,C=LU", begin points at the prefix, end at the next comma,
     * and the trimmed text between them, "1234", is returned.
     */
    private static String extractSsn(final SAMLResult result) {
        String distinguishedName = result.getDistinguishedName();
        int begin = distinguishedName.indexOf(SERIAL_NUMBER); // Extract the SERIALNUMBER field, which is the SSN
        int end = distinguishedName.indexOf(',', begin);
        if (end < 0) { // SERIALNUMBER is the last field
            end = distinguishedName.length();
        }
        // With "C=LU, SERIALNUMBER=99" no comma follows, so the value runs to the string end and
        // "99" is returned.
        return distinguishedName.substring(begin + SERIAL_NUMBER_LENGTH, end).trim();
    }
}
