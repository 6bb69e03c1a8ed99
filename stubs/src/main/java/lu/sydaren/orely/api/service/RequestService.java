// Stand-in for Orely's SAML client library: builds and signs SAML 2.0 AuthnRequests.
package lu.sydaren.orely.api.service;

import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.xml.XMLConstants;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lu.sydaren.orely.api.exceptions.RequestException;
import lu.sydaren.orely.api.saml.SAMLCredential;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RequestService {
    static final String PROTOCOL_NS = "urn:oasis:names:tc:SAML:2.0:protocol";
    static final String ASSERTION_NS = "urn:oasis:names:tc:SAML:2.0:assertion";
    private static final String EXTENSIONS_NS = "urn:lu:sydaren:orely:extensions";
    private static final String POST_BINDING = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";

    private final SAMLCredential credential;
    private final URL destination;
    private final URL callback;
    private final URL issuer;
    private final String providerName;
    private final boolean forceAuthn;

    public RequestService(final SAMLCredential credential,
                          final URL destination,
                          final URL callback,
                          final URL issuer,
                          final String providerName,
                          final boolean forceAuthn) {
        this.credential = credential;
        this.destination = destination;
        this.callback = callback;
        this.issuer = issuer;
        this.providerName = providerName;
        this.forceAuthn = forceAuthn;
    }

    public SAMLRequest createRequest(final RequestParameters params, final boolean sign) throws RequestException {
        try {
            String id = "_" + UUID.randomUUID();
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element request = (Element) document.appendChild(document.createElementNS(PROTOCOL_NS, "samlp:AuthnRequest"));
            request.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:samlp", PROTOCOL_NS);
            request.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:saml", ASSERTION_NS);
            request.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:orely", EXTENSIONS_NS);
            request.setAttribute("ID", id);
            request.setIdAttribute("ID", true);
            request.setAttribute("Version", "2.0");
            request.setAttribute("IssueInstant", Instant.now().toString());
            request.setAttribute("Destination", destination.toExternalForm());
            request.setAttribute("AssertionConsumerServiceURL", callback.toExternalForm());
            request.setAttribute("ProtocolBinding", POST_BINDING);
            request.setAttribute("ProviderName", providerName);
            request.setAttribute("ForceAuthn", String.valueOf(forceAuthn));
            append(request, ASSERTION_NS, "saml:Issuer", issuer.toExternalForm());
            Element extensions = append(request, PROTOCOL_NS, "samlp:Extensions", null);
            if (params.getLang() != null) {
                append(extensions, EXTENSIONS_NS, "orely:Lang", params.getLang());
            }
            append(extensions, EXTENSIONS_NS, "orely:QAALevel", String.valueOf(params.getQaaLevel()));
            append(extensions, EXTENSIONS_NS, "orely:CertificateRequest", String.valueOf(params.getCertificateRequest()));
            append(extensions, EXTENSIONS_NS, "orely:TspId", params.getTspId());
            append(extensions, EXTENSIONS_NS, "orely:TspType", params.getTspType());
            if (sign) {
                sign(request, id, extensions);
            }
            StringWriter xml = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(xml));
            return new SAMLRequest(id, Base64.getEncoder().encodeToString(xml.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception ex) {
            throw new RequestException("Cannot create SAML request", ex);
        }
    }

    private static Element append(final Element parent, final String namespace, final String name, final String text) {
        Element element = (Element) parent.appendChild(parent.getOwnerDocument().createElementNS(namespace, name));
        element.setTextContent(text);
        return element;
    }

    private void sign(final Element request, final String id, final Node nextSibling) throws Exception {
        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        Reference reference = factory.newReference("#" + id, factory.newDigestMethod(DigestMethod.SHA256, null),
                List.of(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                        factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)),
                null, null);
        SignedInfo signedInfo = factory.newSignedInfo(
                factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(reference));
        KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
        factory.newXMLSignature(signedInfo, keyInfoFactory.newKeyInfo(
                        List.of(keyInfoFactory.newX509Data(List.of(credential.certificate())))))
                .sign(new DOMSignContext(credential.privateKey(), request, nextSibling));
    }
}
