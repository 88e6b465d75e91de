package com.solmerix.hq.model;

/**
 * The signed-in user, as read from the auth token; any field may be null.
 */
public class UserInfo {

	public final String id;
	public final String name;
	public final String email;

	/**
	 * Stores the values as given, nulls included.
	 */
	public UserInfo(String id, String name, String email) {
		this.id = id;
		this.name = name;
		this.email = email;
	}
}
