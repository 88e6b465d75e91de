/*
 * Holds a project's id, name, task mode, branch list and version in public final fields. Equality
 * and hash use only the id, so two instances that differ only in version are equal, and a null id
 * makes equals or hashCode throw.
 */
package com.solmerix.hq.model;

import java.util.List;

public class ProjectInfo {
	
	public final String id;
	public final String name;
	public final ProjectTaskMode taskMode;
	public final List<String> nonFeatureBranches;
	public final Long version;
	
	public ProjectInfo(String id, String name, ProjectTaskMode taskMode,
			List<String> nonFeatureBranches, Long version) {
		super();
		this.id = id;
		this.name = name;
		this.taskMode = taskMode;
		this.nonFeatureBranches = nonFeatureBranches;
		this.version = version;
	}

	@Override
	public boolean equals(Object obj) {
		if ( !(obj instanceof ProjectInfo) ) {
			return false;
		}
		
		return
				this.id.equals(((ProjectInfo)obj).id);	
	}
	
	@Override
	public int hashCode() {
		return id.hashCode();
	}
	
}
