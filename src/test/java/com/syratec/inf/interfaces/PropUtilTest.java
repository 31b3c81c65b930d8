/*
 * Checks PropUtil's typed system property readers for clamping to bounds, unparsable numbers and
 * boolean text; clear() removes the test property after each test.
 */
package com.syratec.inf.interfaces;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class PropUtilTest {

    @After
    public void clear() {
        System.clearProperty("proputil.test");
    }

    @Test
    public void boundsAndBadValues() {
        System.setProperty("proputil.test", "500");
        // 500 is above the max 100 with min 1 below it, so it clamps to 100.
        assertEquals(Integer.valueOf(100), PropUtil.getSystemPropertyInt("proputil.test", 10, 1, 100, null));
        // With min 100 above max 1 the bounds are expected to be ignored, so 500 comes back
        // unchanged.
        assertEquals(Integer.valueOf(500), PropUtil.getSystemPropertyInt("proputil.test", 10, 100, 1, null));
        System.setProperty("proputil.test", "many");
        assertEquals(Integer.valueOf(10), PropUtil.getSystemPropertyInt("proputil.test", 10));
        assertEquals(Long.valueOf(7), PropUtil.getSystemPropertyLong("proputil.test", 7L));
        // The text "many" yields the default true, while "disabled" below yields false despite
        // that same default.
        assertTrue(PropUtil.getSystemPropertyBoolean("proputil.test", true));
        System.setProperty("proputil.test", "disabled");
        assertFalse(PropUtil.getSystemPropertyBoolean("proputil.test", true));
    }
}
