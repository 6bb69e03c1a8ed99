// Stand-in for the platform that loads this plug-in: its JWT issuer.
package lu.sydaren.ltsp.security;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.algorithms.Algorithm;

import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

public final class JwtService {
    private static final String RANDOM_SECRET = UUID.randomUUID().toString();

    public static String generateJwt(final String audience,
                                     final HttpServletRequest request,
                                     final Long enduserId,
                                     final String[] roles) {
        Instant now = Instant.now();
        JWTCreator.Builder builder = JWT.create()
                .withSubject(String.valueOf(enduserId))
                .withIssuer(ServletUriComponentsBuilder.fromContextPath(request).toUriString())
                .withIssuedAt(now)
                .withExpiresAt(now.plus(1, ChronoUnit.HOURS));
        if (audience != null) {
            builder.withAudience(audience);
        }
        if (roles != null) {
            builder.withArrayClaim("roles", roles);
        }
        return builder.sign(Algorithm.HMAC256(System.getProperty("ltsp.jwt.secret", RANDOM_SECRET)));
    }
}
