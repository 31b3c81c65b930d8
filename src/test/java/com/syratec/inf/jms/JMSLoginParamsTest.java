/*
 * JMSLoginParams fills its public static fields from system properties when the class initializes,
 * so each read loads the class in a new URLClassLoader with no parent, running its static
 * initializer again against the current properties. A failure there reaches the test as
 * ExceptionInInitializerError. The system properties are put back after each test so the settings
 * made here do not reach other tests.
 */
package com.syratec.inf.jms;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

import standin.Keys;

public class JMSLoginParamsTest {

    /**
     * Cloned when JUnit builds the instance for each test method, so each test restores the
     * properties as they were before it.
     */
    private final Properties saved = (Properties) System.getProperties().clone();

    @After
    public void restoreProperties() {
        System.setProperties(saved);
    }

    /** Loads JMSLoginParams afresh, as a new server start would, and reads one of its fields. */
    private static Object field(String name) throws Exception {
        URL classes = JMSLoginParams.class.getProtectionDomain().getCodeSource().getLocation();
        // The null parent means the class is loaded afresh from its code location instead of
        // reused, so its static initializer runs again; the field is read before the loader
        // closes.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{classes}, null)) {
            return Class.forName(JMSLoginParams.class.getName(), true, loader).getField(name).get(null);
        }
    }

    @Test
    public void credentialsFromEncryptedPassword() throws Exception {
        File key = new File("target/test-keys/jms-master-key.pem");
        System.setProperty("vcc.jms.username", "jmsuser");
        System.setProperty("vcc.jms.encrypted-password", Keys.create(key).encrypt("jms-secret"));
        // The JMS-specific key property is cleared so only vcc.crypto.master-key names the key
        // file.
        System.clearProperty("vcc.crypto.jms.master-key");
        System.setProperty("vcc.crypto.master-key", key.getPath());
        assertEquals("jmsuser", field("USER"));
        assertEquals("jms-secret", field("HASH"));

        System.clearProperty("vcc.crypto.master-key");
        try {
            field("HASH");
            fail();
        } catch (ExceptionInInitializerError e) {
            // The master-key message sits two causes deep under the initializer error.
            assertTrue(e.getCause().getCause().getMessage().startsWith("Unable to find path to master key."));
        }
    }

    @Test
    public void encryptedPasswordRequired() throws Exception {
        // Without the encrypted password, the initializer's direct cause is expected to carry
        // exactly this message.
        System.clearProperty("vcc.jms.encrypted-password");
        try {
            field("HASH");
            fail();
        } catch (ExceptionInInitializerError e) {
            assertEquals("The property vcc.jms.encrypted-password must be defined", e.getCause().getMessage());
        }
    }
}
