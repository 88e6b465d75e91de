/*
 * Immutable event that pairs a DaemonConnectionState with an optional version string and a
 * UserInfo. The shorter constructors chain to the three-argument one and pass null for whatever
 * they leave out, so both getDaemonVersion and getUserInfo may return null.
 */
package com.solmerix.hq.model;

public final class DaemonConnectionEvent {
	
	private final DaemonConnectionState connectionState;
	private final String daemonVersion;
	private final UserInfo userInfo;
	
	public DaemonConnectionEvent(DaemonConnectionState connectionState) {
		this(connectionState, null);
	}
	
	public DaemonConnectionEvent(DaemonConnectionState connectionState, String daemonVersion) {
		this(connectionState, daemonVersion, null);
	}

	public DaemonConnectionEvent(DaemonConnectionState connectionState, String daemonVersion, UserInfo userInfo) {
		this.connectionState = connectionState;
		this.daemonVersion = daemonVersion;
		this.userInfo = userInfo;
	}

	public DaemonConnectionState getConnectionState() {
		return connectionState;
	}

	public String getDaemonVersion() {
		return daemonVersion;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}
	
}
