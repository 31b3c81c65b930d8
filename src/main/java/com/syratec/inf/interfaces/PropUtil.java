/*
 * Reads typed JVM system properties with defaults. Each reader logs at debug when the property is
 * absent, at info when it is used, and at warn when it can't be parsed, in which case the default
 * is returned. The class also gives the local domain host name from a required property, plus two
 * flags built on the boolean reader. A singleton reached through get() offers instance forms of
 * some static methods.
 */
package com.syratec.inf.interfaces;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import org.jboss.logging.Logger;

public class PropUtil {
    private static final PropUtil INSTANCE = new PropUtil();
    private static final Logger log = Logger.getLogger(PropUtil.class);
    private static final String PROP_ALLOW_DOMAINS_IN_MAIN_DB = "five9.db.allowDomainsInMainDb";
    private PropUtil() {}

    public static PropUtil get() {
        return INSTANCE;
    }

    /**
     * Instance form of getThisHostName, reached through get().
     */
    public String getThisHostNameThis() throws NameNotFoundException {
        return getThisHostName();
    }

    /**
     * A missing or empty value throws, but a whitespace-only value is returned as it is.
     */
    public static String getThisHostName() throws NameNotFoundException {
        String hostName = System.getProperty("five9.domainhost");
        if (hostName == null || hostName.length() == 0) {
            throw new NameNotFoundException("Missing five9.domainhost system property.");
        }
        return hostName;
    }

    /**
     * Turns the checked naming exception into an unchecked one; the original exception is not
     * attached as its cause.
     */
    public static String getThisHostNameEx() {
        try {
            return getThisHostName();
        } catch (NamingException e) {
            throw new IllegalStateException("Domain name is not set.");
        }
    }

    /**
     * @deprecated Use getThisHostName instead.
     */
    @Deprecated
    public static String getThisDomainHostName() throws NameNotFoundException {
        return getThisHostName();
    }

    /**
     * A null logger falls back to this class's logger. Integer.parseInt does not trim, so " 5"
     * fails and yields the default. A null default is allowed and is returned when the property is
     * unset or invalid.
     */
    public static Integer getSystemPropertyInt(String propertyName, Integer defaultValue, Logger log) {
        if (log == null) {
            log = PropUtil.log;
        }

        Integer result = defaultValue;
        String stringValue = System.getProperty(propertyName);
        if (stringValue == null) {
            log.debug("Environment variable " + propertyName + " is not specified. Using default value=" + defaultValue);
        } else {
            try {
                result = Integer.parseInt(stringValue);
                log.info("Picking up environment variable " + propertyName + "=" + result);
            } catch (NumberFormatException e) {
                log.warn("Failed to set property '" + propertyName + "' to '" + stringValue + "', not an integer. Using default value=" + defaultValue);
            }
        }
        return result;
    }

    /**
     * Clamps the value read, or the default, into [minValue, maxValue]; with min 1 and max 10, 42
     * becomes 10 and -3 becomes 1. Either bound may be null to leave that side open.
     */
    public static Integer getSystemPropertyInt(String propertyName, Integer defaultValue, Integer minValue, Integer maxValue, Logger log) {
        Integer result = getSystemPropertyInt(propertyName, defaultValue, log);

        // A null result is passed through, and so is every value when min is greater than max, so
        // that case does no clamping at all.
        if (result == null || (maxValue != null && minValue != null && minValue.compareTo(maxValue) > 0)) {
            return result;
        }

        if (maxValue != null && result.compareTo(maxValue) > 0) {
            result = maxValue;
        }

        if (minValue != null && result.compareTo(minValue) < 0) {
            result = minValue;
        }

        return result;
    }

    /**
     * Words match case-insensitively ("TRUE", "Enabled"), "1" and "0" must match exactly, and
     * nothing is trimmed. Any other text, such as "2" or " true", logs a warning and returns the
     * default.
     */
    public static boolean getSystemPropertyBoolean(String propertyName, boolean defaultValue, Logger log) {
        if (log == null) {
            log = PropUtil.log;
        }

        boolean result = defaultValue;
        String stringValue = System.getProperty(propertyName);
        if (stringValue == null) {
            log.debug("Environment variable " + propertyName + " is not specified. Using default value=" + defaultValue);
        } else {
            if ("true".equalsIgnoreCase(stringValue) || "yes".equalsIgnoreCase(stringValue) || "enabled".equalsIgnoreCase(stringValue) || "1".equals(stringValue)) {
                result = true;
                log.info("Picking up environment variable " + propertyName + "=" + result);
            } else if ("false".equalsIgnoreCase(stringValue) || "no".equalsIgnoreCase(stringValue) || "disabled".equalsIgnoreCase(stringValue) || "0".equals(stringValue)) {
                result = false;
                log.info("Picking up environment variable " + propertyName + "=" + result);
            } else {
                log.warn("Failed to set property '" + propertyName + "' to '" + stringValue + "', not a boolean (true/yes/enabled/false/no/disabled/1/0). Using default value=" + defaultValue);
            }
        }
        return result;
    }

    /**
     * Same flow as the int reader, but parsed with Long.valueOf; the warning still says "not an
     * integer".
     */
    public static Long getSystemPropertyLong(String propertyName, Long defaultValue, Logger log) {
        if (log == null) {
            log = PropUtil.log;
        }

        Long result = defaultValue;
        String stringValue = System.getProperty(propertyName);
        if (stringValue == null) {
            log.debug("Environment variable " + propertyName + " is not specified. Using default value=" + defaultValue);
        } else {
            try {
                result = Long.valueOf(stringValue);
                log.info("Picking up environment variable " + propertyName + "=" + result);
            } catch (NumberFormatException e) {
                log.warn("Failed to set property '" + propertyName + "' to '" + stringValue + "', not an integer. Using default value=" + defaultValue);
            }
        }
        return result;
    }

    /**
     * Any set value, even an empty string, is returned as it is rather than replaced by the
     * default.
     */
    public static String getSystemPropertyString(String propertyName, String defaultValue, Logger log) {
        if (log == null) {
            log = PropUtil.log;
        }

        String result = defaultValue;
        String value = System.getProperty(propertyName);
        if (value == null) {
            log.debug("Environment variable " + propertyName + " is not specified. Using default value=" + defaultValue);
        } else {
            result = value;
            log.info("Picking up environment variable " + propertyName + "=" + result);
        }
        return result;
    }

    /**
     * Unlike the integer readers, Double.valueOf trims surrounding whitespace and also accepts
     * forms such as "1e3", "NaN" and "Infinity".
     */
    public static Double getSystemPropertyDouble(String propertyName, Double defaultValue, Logger log) {
        if (log == null) {
            log = PropUtil.log;
        }

        Double result = defaultValue;
        String stringValue = System.getProperty(propertyName);
        if (stringValue == null) {
            log.debug("Environment variable " + propertyName + " is not specified. Using default value=" + defaultValue);
        } else {
            try {
                result = Double.valueOf(stringValue);
                log.info("Picking up environment variable " + propertyName + "=" + result);
            } catch (NumberFormatException e) {
                log.warn("Failed to set property '" + propertyName + "' to '" + stringValue + "', not a number. Using default value=" + defaultValue);
            }
        }
        return result;
    }

    /**
     * These two-argument overloads pass a null logger, which selects the class logger.
     */
    public static boolean getSystemPropertyBoolean(String propertyName, boolean defaultValue) {
        return getSystemPropertyBoolean(propertyName, defaultValue, null);
    }

    public static Integer getSystemPropertyInt(String propertyName, Integer defaultValue) {
        return getSystemPropertyInt(propertyName, defaultValue, null);
    }

    public static Long getSystemPropertyLong(String propertyName, Long defaultValue) {
        return getSystemPropertyLong(propertyName, defaultValue, null);
    }

    public static String getSystemPropertyString(String propertyName, String defaultValue) {
        return getSystemPropertyString(propertyName, defaultValue, null);
    }

    /**
     * Reads the property again on each call, so runtime changes to it take effect.
     */
    public static boolean allowDomainsInMainDb() {
        return getSystemPropertyBoolean(PROP_ALLOW_DOMAINS_IN_MAIN_DB, false);
    }

    public static boolean forceDataCenterSeparateDS() {
        return forceDataCenterSeparateDSValue;
    }

    /**
     * Evaluated once, during class initialization, so later changes to the property are not seen.
     * It is declared after log, so the fallback logger is already set when the reader runs here.
     */
    private static final boolean forceDataCenterSeparateDSValue = getSystemPropertyBoolean("five9.db.dataCenterDS.force", false);
}
