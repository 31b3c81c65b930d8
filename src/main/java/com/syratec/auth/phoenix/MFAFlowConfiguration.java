/*
 * Loads every vcc_config row whose property_name begins with the phoenix prefix into a Properties
 * table, then parses the timeouts, the global issuer URI set and the domain id from it once per
 * load. The result is handed out through a shared supplier that reloads it at most every 15
 * minutes. Keys are lowercased both when stored and when looked up, so lookups ignore case.
 * Callers go through get(), and per-domain issuer sets are parsed on demand from the same cached
 * properties.
 */
package com.syratec.auth.phoenix;

import com.syratec.db.Connections;
import com.google.common.base.Suppliers;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.naming.NamingException;

/**
 * Phoenix MFA flow settings read from the VCC config table.
 */
public class MFAFlowConfiguration {

    // VCC app config properties

    private static final String PROPERTY_PREFIX = "com.syratec.auth.phoenix";

    private static final String SELECT_ALL_JWT_RELATED_PROPERTIES_QUERY = "SELECT property_name,\n" +
            "       property_value\n" +
            "FROM vcc_config\n" +
            "WHERE property_name LIKE '" + PROPERTY_PREFIX + "%';";


    // Timeouts
    static final String READ_TIMEOUT_PROPERTY = PROPERTY_PREFIX + ".readTimeout";
    static final String CONNECTION_TIMEOUT_PROPERTY = PROPERTY_PREFIX + ".connectionTimeout";

    // Endpoint to JWT issuer
    static final String ISSUER_PROPERTY = PROPERTY_PREFIX + ".issuer";

    /**
     * The %s is filled with a domain id, so 42 gives the prefix followed by ".42.issuer";
     * readURISet lowercases that key before the lookup.
     */
    static final String ISSUER_DOMAIN_PROPERTY = PROPERTY_PREFIX + ".%s" + ".issuer";

    static final String VCC_USER_ID_PROPERTY = PROPERTY_PREFIX + ".userId";

    static final String DOMAIN_ID_PROPERTY = PROPERTY_PREFIX + ".domainId";

    // TTL = 15min
    private static final Supplier<MFAFlowConfiguration> MFA_FLOW_CONFIGURATION_SUPPLIER =
            Suppliers.memoizeWithExpiration(MFAFlowConfiguration::select, 15, TimeUnit.MINUTES);

    private final int readTimeout;
    private final int connectionTimeout;
    private final String domainId;

    /**
     * Holds the raw rows with lowercased keys, kept so issuer(Long) and getProperty can read keys
     * the constructor does not parse.
     */
    private final Properties properties;

    private final Set<URI> issuer;

    private MFAFlowConfiguration(Properties properties) throws URISyntaxException {
        this.properties = properties;
        this.readTimeout = readInt(READ_TIMEOUT_PROPERTY);
        this.connectionTimeout = readInt(CONNECTION_TIMEOUT_PROPERTY);
        this.issuer = readURISet(ISSUER_PROPERTY);
        this.domainId = getProperty(DOMAIN_ID_PROPERTY, "domainId");
    }

    public static MFAFlowConfiguration get() {
        return MFA_FLOW_CONFIGURATION_SUPPLIER.get();
    }

    static MFAFlowConfiguration select() {
        Properties properties = new Properties();

        try {
            // Uses the read-only main data source; the connection and statement close when the
            // block ends.
            try (Connection connection = Connections.getAppConnection(false);
                 PreparedStatement statement = connection.prepareStatement(SELECT_ALL_JWT_RELATED_PROPERTIES_QUERY)) {
                ResultSet rs = statement.executeQuery();

                while (rs.next()) {
                    properties.setProperty(
                            rs.getString("property_name").toLowerCase(), rs.getString("property_value"));
                }

                return new MFAFlowConfiguration(properties);
            }
        } catch (SQLException | URISyntaxException | NamingException e) {
            // SQL, JNDI and malformed issuer URI failures reach get() callers as unchecked
            // exceptions; a non-numeric timeout surfaces as NumberFormatException, which is not
            // caught here.
            throw new RuntimeException("DB access error: ", e);
        }
    }


    public int readTimeout() {
        return readTimeout;
    }

    public int connectionTimeout() {
        return connectionTimeout;
    }

    public Set<URI> issuer() {
        return issuer;
    }

    public Set<URI> issuer(Long domainId) throws URISyntaxException {
        // A null domain yields an empty immutable set without any lookup.
        if (domainId == null) {
            return Collections.emptySet();
        }
        return readURISet(String.format(ISSUER_DOMAIN_PROPERTY, domainId));
    }

    public String domainId() {
        return domainId;
    }

    private Set<URI> readURISet(String propName) throws URISyntaxException {
        Set<URI> issuers = new HashSet<>();
        String issuerProp = getProperty(propName.toLowerCase(), "");
        String[] split = issuerProp.split(",");
        for (String issuerStrPart : split) {
            if (!issuerStrPart.trim().isEmpty()) {
                issuers.add(new URI(issuerStrPart.trim()));
            }
        }
        return issuers;
    }

    private int readInt(String propName) {
        // A missing key yields 0.
        return Integer.parseInt(getProperty(propName.toLowerCase(), "0"));
    }

    public String getProperty(String key, String def) {
        return properties.getProperty(key.toLowerCase(), def);
    }

}
