// Stand-in for the platform that loads this plug-in: its repository.
package lu.sydaren.sign.services;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lu.sydaren.ltsp.common.security.LtspAuthenticationProvider;
import lu.sydaren.sign.data.EnduserAuthproviderData;

public final class SqlRepository {
    private static final String DEFAULT_URL = "jdbc:h2:file:./target/ltsp;AUTO_SERVER=TRUE;INIT=RUNSCRIPT FROM 'classpath:ltsp-schema.sql'";

    public static Long getOrelyAuth(final String ssn) {
        Long id = queryLong("SELECT id FROM orely_auth WHERE ssn = ?", ssn);
        return id == null ? 0L : id;
    }

    public static EnduserAuthproviderData getEnduserAuthproviderForCredential(final LtspAuthenticationProvider provider,
                                                                              final Long credentialId) {
        Long enduserId = queryLong("SELECT enduser_id FROM enduser_authprovider WHERE authprovider = ? AND credential_id = ?",
                                   provider.name(), credentialId);
        return enduserId == null ? null : new EnduserAuthproviderData(enduserId);
    }

    private static Long queryLong(final String sql, final Object... parameters) {
        try (Connection connection = DriverManager.getConnection(System.getProperty("ltsp.sql.url", DEFAULT_URL));
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                statement.setObject(i + 1, parameters[i]);
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? resultSet.getLong(1) : null;
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("SQL query failed", ex);
        }
    }
}
