/*
 * Drives EncryptedPasswordLoginModule through a JAAS LoginContext whose configuration returns one
 * required entry built from an options map. The good case encrypts a password with a newly created
 * key file, logs in and expects exactly one PasswordCredential with the user name and decrypted
 * password, which logout removes. Bad option sets must fail login with a LoginException whose
 * message starts with the IllegalArgumentException text.
 */
package com.syratec.auth;

import static org.junit.Assert.*;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.junit.Test;

import standin.Keys;

public class EncryptedPasswordLoginModuleTest {

    private static LoginContext context(Map<String, String> options) throws LoginException {
        AppConfigurationEntry entry = new AppConfigurationEntry(EncryptedPasswordLoginModule.class.getName(),
                AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options);
        // The handler ignores callbacks, since every input reaches the module through options.
        return new LoginContext("encrypted-ds", new Subject(), callbacks -> { }, new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[]{entry};
            }
        });
    }

    @Test
    public void dataSourcePasswordDecrypted() throws Exception {
        File keyFile = new File("target/test-keys/ds-key.pem");
        Map<String, String> options = new HashMap<>();
        options.put("userName", "dbuser");
        // The same key file is passed as keyFilePath below, so the module can decrypt the
        // ciphertext held in the password option.
        options.put("password", Keys.create(keyFile).encrypt("clear-password"));
        options.put("keyFilePath", keyFile.getPath());
        LoginContext ctx = context(options);
        ctx.login();
        Set<PasswordCredential> creds = ctx.getSubject().getPrivateCredentials(PasswordCredential.class);
        // Exactly one credential is expected, so a login that added duplicates would fail here.
        assertEquals(1, creds.size());
        PasswordCredential cred = creds.iterator().next();
        assertEquals("dbuser", cred.getUserName());
        assertEquals("clear-password", new String(cred.getPassword()));
        ctx.logout();
        // logout is expected to remove the credential from the subject, not only clear its
        // contents.
        assertTrue(ctx.getSubject().getPrivateCredentials(PasswordCredential.class).isEmpty());
    }

    @Test
    public void badOptionsFail() throws Exception {
        Map<String, String> options = new HashMap<>();
        options.put("userName", "dbuser");
        // The password need not be valid ciphertext here because the test expects the missing
        // keyFilePath to be reported first.
        options.put("password", "x");
        try {
            context(options).login();
            fail();
        } catch (LoginException e) {
            // The message begins with the IllegalArgumentException class name followed by its own
            // message.
            assertTrue(e.getMessage(), e.getMessage().startsWith("java.lang.IllegalArgumentException: Missing required module option: keyFilePath"));
        }
        File noKey = new File("target/test-keys/no-key.pem");
        noKey.getParentFile().mkdirs();
        // A file with no key in it gives keyFilePath a real path whose contents must be rejected.
        java.nio.file.Files.write(noKey.toPath(), "no key here\n".getBytes());
        options.put("keyFilePath", noKey.getPath());
        try {
            context(options).login();
            fail();
        } catch (LoginException e) {
            // The expected message joins the option name and path with no space after the colon.
            assertTrue(e.getMessage(), e.getMessage().startsWith("java.lang.IllegalArgumentException: Unrecognized module option keyFilePath value:" + noKey.getPath()));
        }
    }
}
