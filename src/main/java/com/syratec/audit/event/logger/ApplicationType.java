/*
 * Names the kinds of application that an audit record can give as its source.
 */
package com.syratec.audit.event.logger;

public enum ApplicationType {
	JMS,
	JAVA_AGENT,
	JAVA_ADMIN,
	JAVA_SUPERVISOR
}
