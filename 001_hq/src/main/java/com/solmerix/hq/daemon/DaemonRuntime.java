/*
 * Holds the pid, port and secured flag read from a daemon runtime file.
 */
package com.solmerix.hq.daemon;

class DaemonRuntime {

	public final String pid;
	public final String port;
	public final boolean secured;
	
	DaemonRuntime(String pid, String port, boolean secured) {
		this.pid = pid;
		this.port = port;
		this.secured = secured;
	}
	
	public boolean exists() {
		return !(pid == null || port == null);
	}
	
}
