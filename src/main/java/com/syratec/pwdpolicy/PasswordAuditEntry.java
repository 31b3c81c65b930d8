package com.syratec.pwdpolicy;

import lombok.Builder;
import lombok.ToString;
import lombok.Value;

/**
 * Entity to hold user details and the password to be checked by the password-audit background
 * task for the user.
 */
@Builder
@Value
public class PasswordAuditEntry {

	long userId;
	long domainId;
	long partitionId;
	String username;
	/**
	 * Excluded so the generated toString never prints the password.
	 */
	@ToString.Exclude
	String password;

}
