/*
 * Holds per-thread audit context: peer addresses, application type, a send-event flag that starts
 * true, and user name. Lombok generates the accessors, equals, hashCode and toString, and get and
 * set read or replace only the calling thread's value.
 */
package com.syratec.audit;

import com.syratec.audit.event.logger.ApplicationType;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter
@Setter
@EqualsAndHashCode
public class AuditParameters {

	private static final ThreadLocal<AuditParameters> VALUE = new ThreadLocal<>();
	public static AuditParameters get() {
		return VALUE.get();
	}
	public static void set(AuditParameters value) {
		VALUE.set(value);
	}

	private String peerAddresses;
	private ApplicationType applicationType;
	private boolean sendEvent = true;
	private String userName;
}
