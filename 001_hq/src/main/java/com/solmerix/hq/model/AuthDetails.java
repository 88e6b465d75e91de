/*
 * Immutable bundle of three strings in public final fields, each set once by the constructor.
 */
package com.solmerix.hq.model;

public class AuthDetails {

	public final String token;
	public final String ctgid;
	/**
	 * Token for the SolmeRix web-app
	 */
	public final String saasToken;
	
	public AuthDetails(String token, String ctgid, String saasToken) {
		this.token = token;
		this.ctgid = ctgid;
		this.saasToken = saasToken;
	}
	
}
