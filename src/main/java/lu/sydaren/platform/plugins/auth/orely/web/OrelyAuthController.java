/*
 * Serves the pages of the Orely login flow, which are shown in a frame. /login returns a page that
 * posts a fresh SAML request to Orely by itself. /callback reads the SAMLResponse that Orely posts
 * back, looks the serial number up in the database and issues a JWT for the linked user. /error
 * reports a failure. Every outcome, including exceptions caught by the handler, ends in
 * postMessage, which sends a status object to the parent window, addressed to the configured front
 * origin.
 */
package lu.sydaren.platform.plugins.auth.orely.web;

import javax.servlet.http.HttpServletRequest;

import lu.sydaren.ltsp.common.security.LtspAuthenticationProvider;
import lu.sydaren.ltsp.security.JwtService;
import lu.sydaren.orely.api.service.SAMLRequest;
import lu.sydaren.platform.plugins.auth.orely.service.OrelyAuthService;
import lu.sydaren.sign.data.EnduserAuthproviderData;
import lu.sydaren.sign.services.SqlRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Runs the Orely SAML authentication flow and reports its result to the parent window.
 */
@RestController
@RequestMapping("/orely/auth")
public class OrelyAuthController {
    private static final Logger log = LoggerFactory.getLogger(OrelyAuthController.class);
    private static final String HTML_PAGE_START = "<!DOCTYPE HTML>\n" +
                                                  "<html>\n" +
                                                  "<body>\n";
    private static final String IFRAME_KEY = "IFRAME_KEY_PLACEHOLDER";
    private static final String HTML_PAGE_END = "</body>\n" +
                                                "</html>\n";
    private final OrelyAuthService orelyAuthService;

    public OrelyAuthController(final OrelyAuthService orelyAuthService) {
        this.orelyAuthService = orelyAuthService;
    }

    /**
     * The language parameter goes unchanged to the request builder. The script submits the form on
     * load, so the browser carries the SAML request to the destination URL without any user
     * action.
     */
    @GetMapping("/login")
    public String requestLogin(final String language) {
        SAMLRequest samlRequest = orelyAuthService.createSAMLRequest(language);
        // The end-user's browser posts the SAML request to Orely
        return HTML_PAGE_START +
               "<form name='SendToFront' action='" + orelyAuthService.getDestinationUrl() + "' method='post'>\n" +
               "<input type='hidden' name='SAMLRequest' value='" + samlRequest.getRequest() + "'/>\n" +
               "</form>\n\n" +
               "<script>\n" +
               "document.SendToFront.submit();\n" +
               "</script>\n" +
               HTML_PAGE_END;
    }

    /**
     * Possible statuses are USER_CLICKED_CANCELLED with no SSN, FAILURE_SSN_NOT_REGISTERED,
     * FAILURE_SSN_NOT_LINKED_WITH_USER, and success with a token. A rejected response throws
     * instead and reaches handleException.
     */
    @PostMapping("/callback")
    public String loginResult(final HttpServletRequest request) {
        // This is the callback for the end-user who comes back from Orely with the operation result
        String ssn = orelyAuthService.readSamlResponse(request.getParameter("SAMLResponse"));
        if (OrelyAuthService.USER_CLICKED_CANCELLED.equals(ssn)) { // User clicked cancelled during authentication
            return postMessage(OrelyAuthService.USER_CLICKED_CANCELLED, null, null);
        }

        Long credentialId = SqlRepository.getOrelyAuth(ssn);
        // A credential id of zero or below means the SSN has no registration. The SSN is still put
        // in the message.
        if (credentialId <= 0) {
            log.error("SSN {} not registered in the platform (orely_auth in DB)", ssn);
            return postMessage("FAILURE_SSN_NOT_REGISTERED", null, ssn);
        }

        EnduserAuthproviderData enduser = SqlRepository.getEnduserAuthproviderForCredential(LtspAuthenticationProvider.ORELY, credentialId);
        if (enduser == null) {
            log.error("SSN {} not associated with a platform user (enduser_authprovider in DB)", ssn);
            return postMessage("FAILURE_SSN_NOT_LINKED_WITH_USER", null, ssn);
        }

        // The token is issued for the end-user id linked to the Orely credential found above.
        String jwt = JwtService.generateJwt(null, request, enduser.getEnduserId(), null);
        return postMessage("success", jwt, ssn);
    }

    @PostMapping("/error")
    public String handleError() {
        // Reports "error" with no token or SSN, whatever was posted.
        return postMessage("error", null, null);
    }

    /**
     * Any exception from these handlers, such as a failed request build or a rejected response,
     * gives a 500 response whose page still posts FAILED to the parent window, so the frame always
     * reports an outcome.
     */
    @ExceptionHandler
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    public String handleException(final Exception exception) {
        log.error("Exception", exception);
        return postMessage("FAILED", null, null);
    }

    /**
     * Values are joined into the script inside single quotes. A null token or SSN leaves that key
     * out of the object, while flowStatus and iFrameKey are always present.
     */
    private String postMessage(final String flowStatus,
                               final String accessToken,
                               final String ssn) {
        // Send a message to the Front window that should be behind the IFrame
        StringBuilder sb = new StringBuilder();
        sb.append(HTML_PAGE_START);
        sb.append("<script>\n");
        sb.append("window.parent.postMessage({\n");
        sb.append("  flowStatus: '").append(flowStatus).append("',\n");
        if (accessToken != null) {
            sb.append("  access_token: '").append(accessToken).append("',\n");
        }
        if (ssn != null) {
            sb.append("  ssn: '").append(ssn).append("',\n");
        }
        sb.append("  iFrameKey: '").append(IFRAME_KEY).append("'\n");
        // The front URL is the targetOrigin argument, so the browser delivers the message only
        // when the parent window's origin matches it.
        sb.append("}, '").append(orelyAuthService.getFrontUrl()).append("');\n");
        sb.append("</script>\n");
        sb.append(HTML_PAGE_END);
        return sb.toString();
    }
}
