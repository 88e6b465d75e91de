/*
 * Three connection states with no behaviour or data attached.
 */
package com.solmerix.hq.model;

public enum DaemonConnectionState {
	CONNECTED, DISCONNECTED, NOT_CONNECTED
}
