/*
 * Mutable holder with public fields for a project's name, description, repositories and members.
 */
package com.solmerix.hq.model;

import java.util.List;

public class Project {
	public String name;
	public String description;
	public List<ProjectRepositoryDetails> repositories;
	public List<ProjectMember> members;
}
