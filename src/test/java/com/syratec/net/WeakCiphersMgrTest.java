package com.syratec.net;

import static org.junit.Assert.*;

import org.junit.Test;

public class WeakCiphersMgrTest {

    @Test
    public void weakCiphersFiltered() {
        assertArrayEquals(new String[]{"TLS_AES_128_GCM_SHA256", "TLS_RSA_WITH_AES_128_CBC_SHA"},
                WeakCiphersMgr.filterWeakChiphers(new String[]{"SSL_RSA_WITH_DES_CBC_SHA", "TLS_AES_128_GCM_SHA256",
                        "SSL_RSA_EXPORT_WITH_RC4_40_MD5", "TLS_RSA_WITH_AES_128_CBC_SHA"}));
    }
}
