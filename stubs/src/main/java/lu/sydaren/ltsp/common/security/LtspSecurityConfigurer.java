// Stand-in for the platform that loads this plug-in: the hook through which a plug-in opens its own paths.
package lu.sydaren.ltsp.common.security;

import org.springframework.security.config.annotation.web.builders.HttpSecurity;

@FunctionalInterface
public interface LtspSecurityConfigurer {
    void configure(HttpSecurity http) throws Exception;
}
