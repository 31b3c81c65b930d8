package com.syratec.crypto.standard;

import lombok.Value;

/**
 * Key bytes as read, and their format.
 */
@Value
public class KeyData {
    byte[] encoded;
    Format format;
}
