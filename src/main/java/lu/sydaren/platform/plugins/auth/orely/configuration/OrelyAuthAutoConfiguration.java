/*
 * Wires the Orely login into Spring: settings bound under orely.auth build the service, the
 * service builds the controller, and, when the platform's security configurer type is present, a
 * configurer opens the controller's paths to unauthenticated requests.
 */
package lu.sydaren.platform.plugins.auth.orely.configuration;

import lu.sydaren.ltsp.common.security.LtspSecurityConfigurer;
import lu.sydaren.platform.plugins.auth.orely.service.OrelyAuthService;
import lu.sydaren.platform.plugins.auth.orely.web.OrelyAuthController;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

@EnableConfigurationProperties(OrelyAuthProperties.class)
public class OrelyAuthAutoConfiguration {
    @Bean
    public OrelyAuthService orelyAuthService(final OrelyAuthProperties properties) {
        return new OrelyAuthService(properties);
    }

    @Bean
    @ConditionalOnClass(LtspSecurityConfigurer.class)
    public LtspSecurityConfigurer orelyAuthSecurityConfigurer() {
        // The single star matches one path segment, so /orely/auth/login, /callback and /error are
        // open but deeper paths are not.
        return http -> http.authorizeRequests().antMatchers("/orely/auth/*")
                .permitAll();
    }

    @Bean
    public OrelyAuthController orelyAuthController(final OrelyAuthService orelyAuthService) {
        return new OrelyAuthController(orelyAuthService);
    }
}
