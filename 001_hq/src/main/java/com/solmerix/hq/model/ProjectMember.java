/*
 * Mutable holder for a member's email and an admin flag.
 */
package com.solmerix.hq.model;

public class ProjectMember {
	public String email;
	public boolean admin;
}
