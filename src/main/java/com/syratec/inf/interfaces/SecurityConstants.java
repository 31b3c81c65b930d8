/*
 * Holds shared security constants: the message for failed credential lookups and the minimum
 * number of security answers.
 */
package com.syratec.inf.interfaces;

public class SecurityConstants {
    public static final String INCORRECT_CREDENTIALS_MSG = "The user name/password supplied could not be found";

    /**
     * The minimum number of security answers.
     */
    public static final long SECURITY_ANSWERS_MIN_NUMBER=3;

    private SecurityConstants() {
    }
}
