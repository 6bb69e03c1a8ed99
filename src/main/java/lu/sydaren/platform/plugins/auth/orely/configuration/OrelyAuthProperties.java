package lu.sydaren.platform.plugins.auth.orely.configuration;

import java.net.URL;
import java.security.KeyStore;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotBlank;
import org.hibernate.validator.constraints.NotEmpty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.core.io.Resource;
import org.springframework.validation.annotation.Validated;

@ConfigurationProperties(prefix = "orely.auth")
@Validated
public class OrelyAuthProperties {
    @NotNull
    private URL issuerUrl;
    @NotNull
    private URL destinationUrl;
    @NotNull
    private URL callbackUrl;
    @NotNull
    private URL frontUrl;
    @NotBlank
    private String certificateValidatorPath;
    @NotNull
    @Valid
    private KeyStoreProperties keystore;
    @NotEmpty
    @Valid
    private List<AuthorizedCertificate> authorizedCertificates;

    /**
     * The issuer URL identifying this application towards Orely.
     */
    public URL getIssuerUrl() {
        return issuerUrl;
    }

    /**
     * The URL of Orely's front to which the authentication requests are sent.
     */
    public URL getDestinationUrl() {
        return destinationUrl;
    }

    /**
     * The URL that Orely will use to return the response to after performing the authentication.
     * This URL needs to be accessible from the user browser.
     */
    public URL getCallbackUrl() {
        return callbackUrl;
    }

    /**
     * The URL of the platform's front; only its origin receives the pages' results.
     */
    public URL getFrontUrl() {
        return frontUrl;
    }

    /**
     * The configuration path of the Orely certificate validator library.
     */
    public String getCertificateValidatorPath() {
        return certificateValidatorPath;
    }

    /**
     * Configuration of the keystore holding the credential used to contact Orely's components.
     */
    public KeyStoreProperties getKeystore() {
        return keystore;
    }

    /**
     * The authorized certificates, each identified by its issuer and serial number.
     */
    public List<AuthorizedCertificate> getAuthorizedCertificates() {
        return authorizedCertificates;
    }

    public void setIssuerUrl(final URL value) {
        this.issuerUrl = value;
    }

    public void setDestinationUrl(final URL value) {
        this.destinationUrl = value;
    }

    public void setCallbackUrl(final URL value) {
        this.callbackUrl = value;
    }

    public void setFrontUrl(final URL value) {
        this.frontUrl = value;
    }

    public void setCertificateValidatorPath(final String value) {
        this.certificateValidatorPath = value;
    }

    public void setKeystore(final KeyStoreProperties value) {
        this.keystore = value;
    }

    public void setAuthorizedCertificates(final List<AuthorizedCertificate> value) {
        this.authorizedCertificates = value;
    }

    public static class AuthorizedCertificate {
        @NotBlank
        private String issuer;
        @NotBlank
        private String certificateSerialNumber;

        public String getIssuer() {
            return issuer;
        }

        public String getCertificateSerialNumber() {
            return certificateSerialNumber;
        }

        public void setIssuer(final String value) {
            this.issuer = value;
        }

        public void setCertificateSerialNumber(final String value) {
            this.certificateSerialNumber = value;
        }
    }

    public static class KeyStoreProperties {
        @NotNull
        private Resource location;
        @NotBlank
        private String password;
        @NotBlank
        private String defaultKeyAlias;
        @NotBlank
        private String defaultKeyPassword;
        private String type = KeyStore.getDefaultType();

        public Resource getLocation() {
            return location;
        }

        public String getPassword() {
            return password;
        }

        public String getDefaultKeyAlias() {
            return defaultKeyAlias;
        }

        public String getDefaultKeyPassword() {
            return defaultKeyPassword;
        }

        public String getType() {
            return type;
        }

        public void setLocation(final Resource value) {
            this.location = value;
        }

        public void setPassword(final String value) {
            this.password = value;
        }

        public void setDefaultKeyAlias(final String value) {
            this.defaultKeyAlias = value;
        }

        public void setDefaultKeyPassword(final String value) {
            this.defaultKeyPassword = value;
        }

        public void setType(final String type) {
            this.type = type;
        }
    }
}
