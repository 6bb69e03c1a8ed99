// Stand-in for Orely's SAML client library: what an authentication request asks of Orely.
package lu.sydaren.orely.api.service;

public class RequestParameters {
    private CertificateRequest certificateRequest;
    private String lang;
    private int qaaLevel;
    private String tspId;
    private String tspType;

    public CertificateRequest getCertificateRequest() {
        return certificateRequest;
    }

    public String getLang() {
        return lang;
    }

    public int getQaaLevel() {
        return qaaLevel;
    }

    public String getTspId() {
        return tspId;
    }

    public String getTspType() {
        return tspType;
    }

    public void setCertificateRequest(final CertificateRequest value) {
        this.certificateRequest = value;
    }

    public void setLang(final String value) {
        this.lang = value;
    }

    public void setQaaLevel(final int value) {
        this.qaaLevel = value;
    }

    public void setTspId(final String value) {
        this.tspId = value;
    }

    public void setTspType(final String value) {
        this.tspType = value;
    }
}
