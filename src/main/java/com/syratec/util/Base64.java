/*
 * Decodes standard Base64 text into bytes through the JDK decoder.
 */
package com.syratec.util;

/**
 * Base64 helpers.
 */
public final class Base64 {

    private Base64() {
    }

    public static byte[] decode(String value) {
        return java.util.Base64.getDecoder().decode(value);
    }
}
