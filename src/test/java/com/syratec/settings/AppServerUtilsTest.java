package com.syratec.settings;

import static org.junit.Assert.*;

import com.syratec.settings.impl.JBossEAPServer;

import java.lang.reflect.Proxy;

import org.junit.Test;

public class AppServerUtilsTest {

    @Test
    public void defaultSetAndReset() {
        AppServer defaultServer = AppServerUtils.getInstance();
        assertTrue(defaultServer instanceof JBossEAPServer);
        AppServer other = (AppServer) Proxy.newProxyInstance(AppServer.class.getClassLoader(), new Class<?>[]{AppServer.class},
                (proxy, method, args) -> null);
        AppServerUtils.setInstance(other);
        try {
            assertSame(other, AppServerUtils.getInstance());
        } finally {
            AppServerUtils.setDefaultInstance();
        }
        assertSame(defaultServer, AppServerUtils.getInstance());
    }
}
