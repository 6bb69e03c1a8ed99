package lu.sydaren.platform.plugins.auth.orely;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.sql.DriverManager;
import java.util.Base64;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import com.auth0.jwt.JWT;
import lu.sydaren.ltsp.LtspApplication;
import lu.sydaren.platform.plugins.auth.orely.configuration.OrelyAuthProperties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.ResultMatcher;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@SpringBootTest(classes = LtspApplication.class)
@AutoConfigureMockMvc
class OrelyAuthTest {
    private static final String SQL_URL = "jdbc:h2:mem:orely;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:ltsp-schema.sql'";
    private static final String CREDENTIAL_FAILURE = "Failed to configure Orely authentication credential holder";

    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private OrelyAuthProperties properties;

    @BeforeAll
    static void insertRows() throws Exception {
        System.setProperty("ltsp.sql.url", SQL_URL);
        DriverManager.getConnection(SQL_URL).createStatement().execute(
                "INSERT INTO orely_auth (id, ssn) VALUES (7, '19800101123'), (8, '19700101777');"
                + "INSERT INTO enduser_authprovider (enduser_id, authprovider, credential_id) VALUES (42, 'ORELY', 7)");
    }

    @Test
    void startStopsOnMissingSettingOrBadKeystore() {
        assertThatThrownBy(() -> start("--orely.auth.issuer-url=")).hasStackTraceContaining("issuerUrl");
        assertThatThrownBy(() -> start("--orely.auth.keystore.password=wrong")).hasStackTraceContaining(CREDENTIAL_FAILURE);
        assertThatThrownBy(() -> start("--orely.auth.keystore.default-key-alias=none")).hasStackTraceContaining(CREDENTIAL_FAILURE);
    }

    @Test
    void errorPageIsOpenWhileOtherPathsAreRefused() throws Exception {
        mockMvc.perform(get("/enduser")).andExpect(status().isForbidden());
        assertThat(page(post("/orely/auth/error"), status().isOk())).contains("flowStatus: 'error'");
    }

    @Test
    void loginPostsSignedRequestToOrely() throws Exception {
        String page = page(get("/orely/auth/login").param("language", "fr"), status().isOk());
        assertThat(page).contains("action='" + properties.getDestinationUrl() + "'");
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(
                Base64.getDecoder().decode(find("name='SAMLRequest' value='([^']+)'", page))));
        Element request = document.getDocumentElement();
        assertThat(request.getAttribute("AssertionConsumerServiceURL")).isEqualTo(properties.getCallbackUrl().toString());
        assertThat(request.getTextContent()).contains(properties.getIssuerUrl().toString(), "fr");

        OrelyAuthProperties.KeyStoreProperties keystore = properties.getKeystore();
        KeyStore keyStore = KeyStore.getInstance(keystore.getType());
        keyStore.load(keystore.getLocation().getInputStream(), keystore.getPassword().toCharArray());
        request.setIdAttribute("ID", true);
        DOMValidateContext context = new DOMValidateContext(keyStore.getCertificate(keystore.getDefaultKeyAlias()).getPublicKey(),
                document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
        assertThat(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context)).isTrue();
    }

    @Test
    void callbackFindsUserBehindSsn() throws Exception {
        for (String dn : new String[] {"CN=Jane Doe,SERIALNUMBER=19800101123,C=LU", "CN=Jane Doe,C=LU,SERIALNUMBER=19800101123"}) {
            String page = callback(samlResponse("Success", "", dn), status().isOk());
            assertThat(page).contains("flowStatus: 'success'", "ssn: '19800101123'", "}, '" + properties.getFrontUrl() + "')");
            assertThat(JWT.decode(find("access_token: '([^']+)'", page)).getSubject()).isEqualTo("42");
        }
        assertThat(callback(samlResponse("Success", "", "SERIALNUMBER=19990101999"), status().isOk()))
                .contains("flowStatus: 'FAILURE_SSN_NOT_REGISTERED'", "ssn: '19990101999'");
        assertThat(callback(samlResponse("Success", "", "SERIALNUMBER=19700101777"), status().isOk()))
                .contains("flowStatus: 'FAILURE_SSN_NOT_LINKED_WITH_USER'", "ssn: '19700101777'");
    }

    @Test
    void callbackStatusBranches() throws Exception {
        assertThat(callback(samlResponse("Responder", "LTEC_856084", ""), status().isOk())).contains("flowStatus: 'USER_CLICKED_CANCELLED'");
        for (String samlResponse : new String[] {samlResponse("Requester", "LTEC_000001", ""), "PFJlc3BvbnNlLz4=", null}) {
            assertThat(callback(samlResponse, status().isInternalServerError())).contains("flowStatus: 'FAILED'");
        }
    }

    private static void start(final String setting) {
        SpringApplication.run(LtspApplication.class, "--server.port=0", setting).close();
    }

    private static String find(final String regex, final String page) {
        return page.replaceAll("(?s).*" + regex + ".*", "$1");
    }

    private String page(final RequestBuilder request, final ResultMatcher expectedStatus) throws Exception {
        return mockMvc.perform(request).andExpect(expectedStatus).andReturn().getResponse().getContentAsString();
    }

    private String callback(final String samlResponse, final ResultMatcher expectedStatus) throws Exception {
        return page(post("/orely/auth/callback").param("SAMLResponse", samlResponse), expectedStatus);
    }

    private static String samlResponse(final String statusCode, final String statusMessage, final String distinguishedName) {
        return Base64.getEncoder().encodeToString(("<Response xmlns='urn:oasis:names:tc:SAML:2.0:protocol'><Status>"
                + "<StatusCode Value='urn:oasis:names:tc:SAML:2.0:status:" + statusCode + "'/><StatusMessage>" + statusMessage
                + "</StatusMessage></Status><Assertion xmlns='urn:oasis:names:tc:SAML:2.0:assertion'><Subject><NameID>"
                + distinguishedName + "</NameID></Subject></Assertion></Response>").getBytes());
    }
}
