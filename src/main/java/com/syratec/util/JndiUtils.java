package com.syratec.util;

import com.syratec.settings.AppServerUtils;

import javax.naming.NamingException;

/**
 * Utility class - to just do JNDI lookup.
 */
public class JndiUtils {

    /**
     * @param jndiName the JNDI name to lookup
     * @param <T> type of the object expected
     * @return lookup result
     * @throws NamingException if thrown by the underlying AS.
     */
    @SuppressWarnings("unchecked")
    public static <T> T lookup(String jndiName) throws NamingException {
        // The cast is unchecked under erasure, so a wrong type only shows up as a
        // ClassCastException where the caller uses the result.
        return (T) AppServerUtils.getInstance().jndiLookup(jndiName);
    }

}
