/*
 * Creates and checks salted PBKDF2-HMAC-SHA256 password hashes, each stored as one
 * dollar-separated string. createPasswordHash draws a fresh 16-byte salt for every hash.
 * verifyPassword reads the iteration count, the salt and the hash length back from the stored
 * string, so hashes made with other constants still verify.
 */
package com.syratec.auth;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Salted PBKDF2 password hashes of the form {@code PBKDF2$iterations$salt$hash} (salt and hash in Base64).
 */
public class HashUtils {

  private static final String ALGORITHM = "PBKDF2WithHmacSHA256";
  private static final String PREFIX = "PBKDF2";
  private static final int ITERATIONS = 65536;
  private static final int SALT_BYTES = 16;
  private static final int HASH_BITS = 256;

  private static final SecureRandom RANDOM = new SecureRandom();

  public static String createPasswordHash(String password) throws GeneralSecurityException {
    byte[] salt = new byte[SALT_BYTES];
    RANDOM.nextBytes(salt);
    byte[] hash = pbkdf2(password, salt, ITERATIONS, HASH_BITS);
    Base64.Encoder enc = Base64.getEncoder();
    // For example, the result is PBKDF2$65536$, then 24 Base64 characters of salt, a $, and 44
    // characters of hash.
    return PREFIX + '$' + ITERATIONS + '$' + enc.encodeToString(salt) + '$' + enc.encodeToString(hash);
  }

  public static boolean verifyPassword(String expectedPasswordHash, String password) throws GeneralSecurityException {
    String[] parts = expectedPasswordHash.split("\\$");
    // Anything other than exactly four parts starting with the PBKDF2 tag throws instead of
    // returning false.
    if (parts.length != 4 || !PREFIX.equals(parts[0])) {
      throw new IllegalArgumentException("Not a " + PREFIX + " password hash");
    }
    Base64.Decoder dec = Base64.getDecoder();
    byte[] expected = dec.decode(parts[3]);
    // Derives as many bits as the stored hash holds; for example, 32 bytes give 256.
    byte[] actual = pbkdf2(password, dec.decode(parts[2]), Integer.parseInt(parts[1]), expected.length * 8);
    // MessageDigest.isEqual takes the same time wherever the bytes differ.
    return MessageDigest.isEqual(expected, actual);
  }

  private static byte[] pbkdf2(String password, byte[] salt, int iterations, int bits) throws GeneralSecurityException {
    PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, bits);
    try {
      return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
    } finally {
      // Clears the password chars copied into the spec, even when key derivation throws.
      spec.clearPassword();
    }
  }
}
