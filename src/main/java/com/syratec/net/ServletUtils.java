package com.syratec.net;

import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

public class ServletUtils {

	/** Header carrying the client address through proxies and load balancers */
	private static final String X_FORWARDER_FOR = "X-Forwarded-For";

	/**
	 * Splits string with commas, as X-Forwarded-For may have multiple "ip, ip"
	 * values with leading, trailing or both spaces and tabs.
	 */
	private static final Pattern COMMA_SPLITTER = Pattern.compile("\\s*,\\s*");

	/** Don't instantiate */
	private ServletUtils() {
	}

	/**
	 * Returns first address from the {@value #X_FORWARDER_FOR} or
	 * {@link HttpServletRequest#getRemoteAddr()} if no header
	 */
	public static String determinePeerAddress(HttpServletRequest request) {
		// use first address from X-Forwarded-For header or just RemoteAddr
		String remoteAddr = null;
		// Splitting on commas with surrounding blanks turns "a, , b" into "a", "", "b"; empty
		// items are skipped, so the first non-empty address wins.
		String addrList = request.getHeader(X_FORWARDER_FOR);
		if (addrList != null) {
			for (String addr : COMMA_SPLITTER.split(addrList)) {
				if (!addr.isEmpty()) {
					remoteAddr = addr;
					break;
				}
			}
		}
		// Reached when the header is absent, empty or holds only commas and blanks.
		if (remoteAddr == null) {
			remoteAddr = request.getRemoteAddr();
		}
		return remoteAddr;
	}

	/**
	 * Concatenates all {@value #X_FORWARDER_FOR} values and
	 * {@link HttpServletRequest#getRemoteAddr()} as a comma separated string.
	 */
	public static String extractPeerAddresses(HttpServletRequest request) {
		StringBuilder result = new StringBuilder(256);
		Enumeration<String> xffList = request.getHeaders(X_FORWARDER_FOR);
		while (xffList.hasMoreElements()) {
			String headerValue = xffList.nextElement();
			if (headerValue != null) {
				result.append(headerValue).append(',');
			}
		}
		return result.append(request.getRemoteAddr()).toString();
	}

}
