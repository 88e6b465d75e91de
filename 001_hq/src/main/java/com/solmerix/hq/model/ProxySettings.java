package com.solmerix.hq.model;

/**
 * A proxy the IDE uses to reach the backend, handed on to the daemon.
 */
public class ProxySettings {

	/**
	 * Lower-case constants, so name() gives the lower-case scheme.
	 */
	public enum ProxyType {
		http, https, socks
	}

	public final ProxyType proxyType;
	public final String host;
	public final int port;
	public final String username;
	public final String password;

	/**
	 * Nothing is checked: host, port and credentials are stored as given.
	 */
	public ProxySettings(ProxyType proxyType, String host, int port, String username, String password) {
		this.proxyType = proxyType;
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
	}
}
