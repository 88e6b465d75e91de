/*
 * Four fixed constants pairing offline or online with authorized or not.
 */
package com.solmerix.hq.model;

public enum AuthResult {
	OFFLINE_NOT_AUTHORIZED, OFFLINE_AUTHORIZED, ONLINE_NOT_AUTHORIZED, ONLINE_AUTHORIZED
}
