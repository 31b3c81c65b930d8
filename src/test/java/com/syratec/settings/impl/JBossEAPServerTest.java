package com.syratec.settings.impl;

import static org.junit.Assert.*;

import com.syratec.settings.AppServer;
import com.syratec.settings.AppServerUtils;

import javax.naming.NameNotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.EapStandIn;

public class JBossEAPServerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        EapStandIn.start();
    }

    @Test
    public void serverResources() throws Exception {
        AppServer server = AppServerUtils.getInstance();
        assertNotNull(server.getTransactionManager());
        assertNotNull(server.getUserTransaction());
        assertNotNull(server.getMailSession());
        assertNotNull(server.jndiLookup("java:/Five9AppDS"));
        try {
            server.jndiLookup("java:/NoSuchThing");
            fail();
        } catch (NameNotFoundException expected) {
        }
        System.out.println(server.showDeployedDatasources());
    }
}
