/*
 * Immutable holder of a SystemMode, two URL strings and a login flag, read through getters. Unlike
 * SystemSetup it has no deployment type or auth URL, and it keeps Object identity for equality.
 */
package com.solmerix.hq.model;

public class SystemModeDto {

	private final SystemMode mode;
	private final String collabUrl, intelUrl;
	private final boolean loginEnabled;
	
	public SystemModeDto(SystemMode mode, String collabUrl, String intelUrl, boolean loginEnabled) {
		this.mode = mode;
		this.collabUrl = collabUrl;
		this.intelUrl = intelUrl;
		this.loginEnabled = loginEnabled;
	}

	public SystemMode getMode() {
		return mode;
	}

	public String getCollabUrl() {
		return collabUrl;
	}

	public String getIntelUrl() {
		return intelUrl;
	}

	public boolean isLoginEnabled() {
		return loginEnabled;
	}
	
}
