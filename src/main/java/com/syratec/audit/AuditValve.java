/*
 * Tomcat valve that sets the thread-local AuditParameters for each request and then hands the
 * request to the next valve. The peer address comes from the configured value or, when none is
 * set, from the request. The user name comes from a Basic Authorization header. The application
 * type is the configured one, refined by request URI when it is JAVA_AGENT.
 */
package com.syratec.audit;

import com.syratec.audit.event.logger.ApplicationType;
import com.syratec.net.ServletUtils;
import com.syratec.util.Base64;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;

import javax.servlet.ServletException;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;
import org.jboss.logging.Logger;

public class AuditValve extends ValveBase {

	private static final Logger LOG = Logger.getLogger(AuditValve.class);

	private static final String INFO = AuditValve.class.getName() + "/1.0";
	
	public static final String AUTHORIZATION_HEADER = "Authorization";
	public static final String BASIC_AUTH = "Basic ";
	public static final String UTF_8 = "UTF-8";

	private ApplicationType applicationType = null;
	private String peerAddresses = null;

	public ApplicationType getApplicationType() {
		return applicationType;
	}

	// accepts string and does the conversion
	public void setApplicationType(String applicationType) {
		try {
			// An unknown name, or null, throws and is only logged, so the previous type (null at
			// first) is kept.
			this.applicationType = ApplicationType.valueOf(applicationType);
		} catch (RuntimeException e) {
			LOG.warn("Unable to convert application type string '" + applicationType
					+ "' to one of supported application types " + Arrays.toString(ApplicationType.values()), e);
		}
	}

	public String getPeerAddresses() {
		return peerAddresses;
	}

	public void setPeerAddresses(String peerAddresses) {
		this.peerAddresses = peerAddresses;
	}

	@Override
	public String getInfo() {
		return INFO;
	}

	@Override
	public void invoke(Request request, Response response) throws IOException, ServletException {
		
		String addrs = peerAddresses != null ? peerAddresses : ServletUtils.extractPeerAddresses(request);
		String userName = extractUserName(request);
		
		ApplicationType appType = applicationType;
		// Example: a JAVA_AGENT valve receiving a URI ending in AdminSessionProvider audits as
		// JAVA_ADMIN, while any other suffix keeps JAVA_AGENT.
		if (appType == ApplicationType.JAVA_AGENT) {
			String value = request.getRequestURI();
			if (value != null) {
				if (value.endsWith("AdminSessionProvider")) {
					appType = ApplicationType.JAVA_ADMIN;
				} else if (value.endsWith("SupervisorSessionProvider")) {
					appType = ApplicationType.JAVA_SUPERVISOR;
				}
			}
		}

		AuditParameters params = new AuditParameters();
		params.setPeerAddresses(addrs);
		params.setApplicationType(appType);
		params.setUserName(userName);
		
		// Must be set before calling the next valve so downstream code on this thread can read it.
		AuditParameters.set(params);
		
		LOG.tracef("auditParams = %s", params);

		getNext().invoke(request, response);
	}

	private String extractUserName(Request request) {
		String authorization = request.getHeader(AUTHORIZATION_HEADER);
		if (authorization != null && authorization.startsWith(BASIC_AUTH)) {
			// Example: "Basic " plus the Base64 of "user:pw" decodes as UTF-8 to "user:pw" and
			// yields "user". The password is dropped, and decoded text with no colon gives null.
			String authString = new String(Base64.decode(authorization.substring(BASIC_AUTH.length())), Charset.forName(UTF_8));
			int delimiterIdx = authString.indexOf(':');
			if (delimiterIdx < 0) {
				return null;
			} else {
				return authString.substring(0, delimiterIdx);
			}
		}
		return null;
	}
}
