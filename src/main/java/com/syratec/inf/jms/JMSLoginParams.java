/*
 * Supplies the JMS user name and decrypted password as constants fixed when the class is
 * initialized. The user name has a default, while the password is decrypted from a required
 * encrypted property using a key path taken from a JMS-specific property or else a general one.
 * Any failure aborts class initialization with a RuntimeException.
 */
package com.syratec.inf.jms;

import com.syratec.crypto.util.AsymmetricCryptor;

/**
 * Provide username and password parameters for connect and functioning with JMS server
 */
public abstract class JMSLoginParams {

    public static final String USER = System.getProperty("vcc.jms.username", "jms");
    /**
     * HASH holds the decrypted password itself. Because it is computed during class
     * initialization, a failure here makes every later use of the class fail as well.
     */
    public static final String HASH = getPassword();

    private static String getPassword() {
        String encryptedPassword = System.getProperty("vcc.jms.encrypted-password");

        if (encryptedPassword == null) {
            throw new RuntimeException("The property vcc.jms.encrypted-password must be defined");
        }

        try {
            String masterKeyPath = System.getProperty("vcc.crypto.jms.master-key");

            if (masterKeyPath == null) {
                masterKeyPath = System.getProperty("vcc.crypto.master-key");
                if (masterKeyPath == null) {
                    // This checked exception is caught below and wrapped like a decryption error.
                    throw new Exception("Unable to find path to master key. Properties vcc.crypto.jms.master-key and vcc.crypto.master-key are empty.");
                }
            }

            return AsymmetricCryptor.decryptString(encryptedPassword, masterKeyPath);

        } catch (Exception e) {
            throw new RuntimeException("Can not decrypt encrypted JMS password (" + encryptedPassword + ")", e);
        }
    }
}
