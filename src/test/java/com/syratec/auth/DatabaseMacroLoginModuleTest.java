/*
 * Logs in through JAAS with DatabaseMacroLoginModule against the database that EapStandIn
 * provides, after seeding one user row holding a password hash and two role rows. The module
 * options carry the queries it runs; the principals query names its table only through a
 * ${test.user.table} macro filled from a system property set in setup. Tests expect a good login
 * to yield the user principal and a Roles group while leaving the caller's open transaction
 * current, and a wrong password or an unknown user to fail with one shared message.
 */
package com.syratec.auth;

import static org.junit.Assert.*;

import com.syratec.db.Connections;
import com.syratec.inf.interfaces.SecurityConstants;
import com.syratec.settings.AppServerUtils;

import java.security.acl.Group;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.jboss.security.SimplePrincipal;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.EapStandIn;

public class DatabaseMacroLoginModuleTest {

    @BeforeClass
    public static void startServer() throws Exception {
        EapStandIn.start();
        try (Connection conn = Connections.getAppConnection(true);
             PreparedStatement st = conn.prepareStatement("REPLACE INTO vcc_user VALUES ('alice', ?)");
             Statement roles = conn.createStatement()) {
            // The row stores a hash, so the module has to verify the typed password against it
            // rather than compare strings.
            st.setString(1, AuthUtils.createPasswordHash("s3cret"));
            st.executeUpdate();
            // REPLACE INTO overwrites rows that collide on a unique key instead of failing, so
            // setup can run again on an existing database.
            roles.execute("REPLACE INTO vcc_user_role VALUES ('alice', 'Agent'), ('alice', 'Supervisor')");
        }
        // Set before any test runs, since the principals query only gets its table name from this
        // property.
        System.setProperty("test.user.table", "vcc_user");
    }

    /** The security domain "db", as a security domain in standalone.xml would configure it. */
    private static Configuration securityDomain() {
        Map<String, String> options = new HashMap<>();
        // The test expects ${test.user.table} to be replaced with vcc_user from the system
        // property before the query runs.
        options.put("principalsQuery", "SELECT password_hash FROM ${test.user.table} WHERE username=?");
        options.put("rolesQuery", "SELECT role_name FROM vcc_user_role WHERE username=?");
        options.put("useMainRWDS", "true");
        AppConfigurationEntry entry = new AppConfigurationEntry(DatabaseMacroLoginModule.class.getName(),
                AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options);
        return new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[]{entry};
            }
        };
    }

    private static LoginContext login(String user, String password) throws LoginException {
        Subject subject = new Subject();
        // The handler relies on the module asking for the name first and the password second; any
        // other order or callback type throws ClassCastException.
        LoginContext ctx = new LoginContext("db", subject, callbacks -> {
            ((NameCallback) callbacks[0]).setName(user);
            ((PasswordCallback) callbacks[1]).setPassword(password.toCharArray());
        }, securityDomain());
        ctx.login();
        return ctx;
    }

    @Test
    public void loginWithRolesOutsideTheCallersTransaction() throws Exception {
        TransactionManager tm = AppServerUtils.getInstance().getTransactionManager();
        // A transaction is begun on this thread before login so the test can see whether the login
        // disturbs it.
        tm.begin();
        Transaction tx = tm.getTransaction();
        try {
            Subject subject = login("alice", "s3cret").getSubject();
            // The same transaction must still be current afterwards, so the module's queries must
            // not end or replace the caller's transaction.
            assertSame(tx, tm.getTransaction());
            assertTrue(subject.getPrincipals().contains(new SimplePrincipal("alice")));
            // Roles are expected as a Group principal named Roles; get() throws if the module
            // added none.
            Group roles = subject.getPrincipals(Group.class).stream().filter(g -> g.getName().equals("Roles")).findFirst().get();
            assertTrue(roles.isMember(new SimplePrincipal("Agent")));
            assertTrue(roles.isMember(new SimplePrincipal("Supervisor")));
        } finally {
            // Rollback ends the transaction so it does not stay bound to the thread for later
            // tests.
            tm.rollback();
        }
    }

    @Test
    public void wrongPasswordOrUnknownUserFails() throws Exception {
        for (String[] credentials : new String[][]{{"alice", "wrong"}, {"nobody", "s3cret"}}) {
            try {
                login(credentials[0], credentials[1]);
                fail();
            } catch (LoginException e) {
                // Both cases give the same message, so a caller cannot tell a bad password from an
                // unknown user.
                assertEquals(SecurityConstants.INCORRECT_CREDENTIALS_MSG, e.getMessage());
            }
        }
    }
}
