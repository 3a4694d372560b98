/*
 * Unchecked exception for LDAP bind and search failures, optionally carrying the underlying cause.
 */
package com.cynevio.ldap;

public class LdapException extends RuntimeException {
	
	private static final long serialVersionUID = 8266730393764715954L;

	public LdapException(String description) {
		super(description);
	}
	
	public LdapException(String description, Throwable e) {
		super(description, e);
	}
	
}
