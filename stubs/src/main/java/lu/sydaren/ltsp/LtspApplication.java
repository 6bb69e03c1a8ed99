// Stand-in for the platform that loads this plug-in: the host application and its security chain.
package lu.sydaren.ltsp;

import java.util.List;

import lu.sydaren.ltsp.common.security.LtspSecurityConfigurer;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;

@SpringBootApplication
public class LtspApplication {
    public static void main(final String[] args) {
        SpringApplication.run(LtspApplication.class, args);
    }

    @Bean
    public SecurityFilterChain securityFilterChain(final HttpSecurity http,
                                                   final List<LtspSecurityConfigurer> configurers) throws Exception {
        // Orely's callback is a cross-site form post and the pages run in an iframe of the platform's front
        http.csrf().disable().headers().frameOptions().disable();
        for (LtspSecurityConfigurer configurer : configurers) {
            configurer.configure(http);
        }
        http.authorizeRequests().anyRequest().authenticated();
        return http.build();
    }
}
