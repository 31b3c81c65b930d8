package com.syratec.crypto.standard;

/**
 * Formats of key material, with the label of their PEM block.
 */
public enum Format {
    /**
     * The label fills the BEGIN and END lines that KeyReader looks for.
     */
    PKCS8PrivateKeyInfo("PRIVATE KEY");

    private final String pemLabel;

    Format(String pemLabel) {
        this.pemLabel = pemLabel;
    }

    public String getPemLabel() {
        return pemLabel;
    }
}
