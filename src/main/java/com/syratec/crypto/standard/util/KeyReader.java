package com.syratec.crypto.standard.util;

import com.syratec.crypto.standard.Format;
import com.syratec.crypto.standard.KeyData;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/**
 * Reads key material from a PEM file.
 */
public class KeyReader {

    private final File file;

    private KeyReader(File file) {
        this.file = file;
    }

    public static KeyReader of(File file) {
        return new KeyReader(file);
    }

    /**
     * @return the first block of the given format in the file, decoded, or <code>null</code> if there is none
     * @throws IOException if the file can't be read
     */
    public KeyData read(Format format) throws IOException {
        // PEM text is ASCII, so any other bytes become replacement characters.
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
        String begin = "-----BEGIN " + format.getPemLabel() + "-----";
        String end = "-----END " + format.getPemLabel() + "-----";
        int from = text.indexOf(begin);
        // The END line is searched for only after the BEGIN line. If either is missing, the result
        // is null.
        int to = from < 0 ? -1 : text.indexOf(end, from);
        if (to < 0) {
            return null;
        }
        String body = text.substring(from + begin.length(), to);
        // The MIME decoder skips the line breaks between the markers.
        return new KeyData(Base64.getMimeDecoder().decode(body), format);
    }
}
