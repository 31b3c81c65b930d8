package com.syratec.crypto.util;

import com.syratec.crypto.standard.Format;
import com.syratec.crypto.standard.KeyData;
import com.syratec.crypto.standard.util.KeyReader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA decryption with a private key read from a PEM file.
 */
public class AsymmetricCryptor {

    private AsymmetricCryptor() {
    }

    /**
     * Decrypts Base64 RSA ciphertext (PKCS#1 v1.5 padding, as <code>openssl pkeyutl -encrypt</code> gives)
     * with the PKCS#8 private key of the given file.
     */
    public static String decryptString(String encrypted, String keyFilePath) throws Exception {
        // The file is read and parsed on every call, and it must hold a PRIVATE KEY block.
        KeyData keyData = KeyReader.of(new File(keyFilePath)).read(Format.PKCS8PrivateKeyInfo);
        if (keyData == null) {
            throw new IllegalArgumentException("No private key in file " + keyFilePath);
        }
        // The key must be an RSA key in PKCS#8 form, or generatePrivate throws.
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyData.getEncoded()));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        // The ciphertext may contain line breaks. Decoded, it can be at most the key's byte
        // length, e.g. 256 bytes for a 2048-bit key. The plaintext is read as UTF-8.
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(encrypted)), StandardCharsets.UTF_8);
    }
}
