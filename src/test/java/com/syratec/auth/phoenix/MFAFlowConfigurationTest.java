/*
 * Seeds vcc_config with phoenix settings and checks that MFAFlowConfiguration.get() reads them:
 * integer timeouts, a comma-separated issuer list parsed into URIs, a per-domain issuer list whose
 * key holds the domain id, and the domain id as a string. A second get() must return the same
 * instance.
 */
package com.syratec.auth.phoenix;

import static org.junit.Assert.*;

import com.syratec.db.Connections;

import java.net.URI;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashSet;
import java.util.Arrays;

import org.junit.Test;

import standin.EapStandIn;

public class MFAFlowConfigurationTest {

    @Test
    public void settingsFromVccConfig() throws Exception {
        EapStandIn.start();
        try (Connection conn = Connections.getAppConnection(true); Statement st = conn.createStatement()) {
            st.execute("REPLACE INTO vcc_config VALUES ('com.syratec.auth.phoenix.readTimeout', '1500'),"
                    + " ('com.syratec.auth.phoenix.connectionTimeout', '700'),"
                    + " ('com.syratec.auth.phoenix.issuer', 'https://a.test/, https://b.test/'),"
                    + " ('com.syratec.auth.phoenix.42.issuer', 'https://c.test/'),"
                    + " ('com.syratec.auth.phoenix.domainId', '42')");
        }
        MFAFlowConfiguration config = MFAFlowConfiguration.get();
        assertEquals(1500, config.readTimeout());
        assertEquals(700, config.connectionTimeout());
        assertEquals(new HashSet<>(Arrays.asList(new URI("https://a.test/"), new URI("https://b.test/"))), config.issuer());
        assertEquals(Collections.singleton(new URI("https://c.test/")), config.issuer(42L));
        // A null domain gives an empty set rather than the global issuers.
        assertEquals(Collections.emptySet(), config.issuer(null));
        assertEquals("42", config.domainId());
        assertSame(config, MFAFlowConfiguration.get());
    }
}
