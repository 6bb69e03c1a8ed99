// Stand-in for the platform that loads this plug-in: the authentication providers it knows.
package lu.sydaren.ltsp.common.security;

public enum LtspAuthenticationProvider {
    ORELY
}
