/*
 * Part of the JBoss EAP 6 stand-in (stubs/), not of the library: RSA key material made at run time in
 * the forms the library reads, a PKCS#8 PEM key file and Base64 ciphertext as
 * "openssl pkeyutl -encrypt -pubin -inkey pub.pem" gives.
 */
package standin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;

public final class Keys {

    private final KeyPair pair;

    private Keys(KeyPair pair) {
        this.pair = pair;
    }

    /** Makes a new RSA key pair and writes its private key to the given file as PEM. */
    public static Keys create(File privateKeyPem) throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        Keys keys = new Keys(gen.generateKeyPair());
        String body = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                .encodeToString(keys.pair.getPrivate().getEncoded());
        privateKeyPem.getParentFile().mkdirs();
        Files.write(privateKeyPem.toPath(), ("-----BEGIN PRIVATE KEY-----\n" + body + "\n-----END PRIVATE KEY-----\n")
                .getBytes(StandardCharsets.US_ASCII));
        return keys;
    }

    /** Encrypts with the public key (RSA, PKCS#1 v1.5 padding), Base64. */
    public String encrypt(String clear) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, pair.getPublic());
        return Base64.getEncoder().encodeToString(cipher.doFinal(clear.getBytes(StandardCharsets.UTF_8)));
    }
}
