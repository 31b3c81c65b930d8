package com.syratec.net;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.jboss.logging.Logger;

/**
 * This class manages ciphers considered as weak. It allows to:
 *
 *  + Provide the current set of ciphers considered as weak
 *  + Remove the weak ciphers from a list of ciphers
 *
 **/
public class WeakCiphersMgr {

	private static Logger log = Logger.getLogger(WeakCiphersMgr.class);

	private static Set<String> weakCiphers;

	static {
		// Used only when the system property below is unset.
		String defWeakChiphersString = "SSL_RSA_EXPORT_WITH_RC4_40_MD5,"
				+ "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA,"
				+ "SSL_RSA_WITH_DES_CBC_SHA,"
				+ "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA,"
				+ "SSL_DHE_RSA_WITH_DES_CBC_SHA";

		// The property replaces the default list entirely rather than adding to it.
		String weakChiphersString = System.getProperty("com.syratec.net.WeakCiphers",
				defWeakChiphersString
			);

		// Split on bare commas without trimming, so "A, B" stores " B" with its leading space, and
		// that entry then matches only a name that starts with the same space.
		String[] weakChiphersArray = weakChiphersString.split(",");

		weakCiphers = new HashSet<String>(Arrays.asList(weakChiphersArray));

		log.info("weakCiphers = "+weakCiphers);
	}


	/**
	 * Provides a set of ciphers we consider weak.
	 * @return If the system property <code>com.syratec.net.WeakCiphers</code> is set
	 * it will return the parsed ciphers from this system property.
	 * Otherwise the returned set will have a default set of ciphers.
	 */
	public static Set<String> getWeakChiphers() {
		// Returns the shared set built once at class load, so later changes to the property have
		// no effect.
		return weakCiphers;
	}


	/**
	 * This method removes the weak ciphers from the provided list of ciphers
	 * @param ciphers An array with cipher names
	 * @return A new array of cipher names with the ciphers listed in {@link #getWeakChiphers()}
	 * removed.
	 */
	public static String[] filterWeakChiphers(String[] ciphers) {
		List<String> filteredCiphersList = new LinkedList<String>();
		Set<String> weakChiphers = getWeakChiphers();
		// Keeps the input order; matching is exact and case-sensitive, and a null array throws
		// NullPointerException.
		for (String cipher : ciphers) {
			if ( ! weakChiphers.contains(cipher)) {
				filteredCiphersList.add(cipher);
			}
		}
		String[] filteredCiphers = new String[filteredCiphersList.size()];
		return filteredCiphersList.toArray(filteredCiphers);
	}
}
