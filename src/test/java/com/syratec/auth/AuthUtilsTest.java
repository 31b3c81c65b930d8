/*
 * Covers AuthUtils password hashes, ticket checks that accept either a plain stored ticket or a
 * stored hash of it, and reading the current principal from the JBoss security context associated
 * with the thread.
 */
package com.syratec.auth;

import static org.junit.Assert.*;

import javax.security.auth.Subject;

import org.jboss.security.SecurityContext;
import org.jboss.security.SecurityContextAssociation;
import org.jboss.security.SecurityContextFactory;
import org.jboss.security.SimplePrincipal;
import org.junit.Test;

public class AuthUtilsTest {

    @Test
    public void passwordHashes() {
        String hash = AuthUtils.createPasswordHash("pa$$word");
        assertTrue(AuthUtils.verifyPassword(hash, "pa$$word"));
        assertFalse(AuthUtils.verifyPassword(hash, "password"));
        // Two hashes of the same password differ, so a stored hash must be checked with
        // verifyPassword and not compared as a string.
        assertNotEquals(hash, AuthUtils.createPasswordHash("pa$$word"));
        // A value not in hash format fails even when it equals the password, so there is no
        // plain-text fallback here.
        assertFalse(AuthUtils.verifyPassword("not-a-hash", "not-a-hash"));
    }

    @Test
    public void tickets() {
        assertTrue(AuthUtils.checkTicket("old-ticket", "old-ticket"));
        assertFalse(AuthUtils.checkTicket("old-ticket", "other-ticket"));
        assertFalse(AuthUtils.checkTicket(null, "ticket"));
        // checkTicket is expected to match a stored ticket equal to the given one and also a
        // stored hash of it.
        assertTrue(AuthUtils.checkTicket(AuthUtils.createPasswordHash("ticket"), "ticket"));
        assertFalse(AuthUtils.useHashForTicket());
    }

    @Test
    public void currentPrincipalFromSecurityContext() throws Exception {
        // With no security context on the thread the principal is null.
        assertNull(AuthUtils.getCurrentPrincipal());
        SecurityContext sc = SecurityContextFactory.createSecurityContext("other");
        sc.getUtil().createSubjectInfo(new SimplePrincipal("bob"), "pw", new Subject());
        SecurityContextAssociation.setSecurityContext(sc);
        try {
            assertEquals("bob", AuthUtils.getCurrentPrincipal().getName());
        } finally {
            // Clearing in finally keeps the context from staying on this thread for later tests.
            SecurityContextAssociation.clearSecurityContext();
        }
    }
}
