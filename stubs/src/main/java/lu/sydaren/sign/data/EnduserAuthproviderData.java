// Stand-in for the platform that loads this plug-in: a row of its enduser_authprovider table.
package lu.sydaren.sign.data;

public record EnduserAuthproviderData(Long enduserId) {
    public Long getEnduserId() {
        return enduserId;
    }
}
