package com.solmerix.hq.model;

import java.util.List;
import java.util.Objects;

/**
 * Identity is the repository URL alone; id, commit details and mappings take no part in equals or
 * hashCode.
 */
public class ProjectRepositoryDetails {
	
	public static class PatternToComponentMapping {
		public final String pattern, componentId;
		/**
		 * The order in which this mapping should be applied, small numbers first
		 * and then large numbers. Patterns with same order value should be applied
		 * in the order in which they appear. Patterns with negative number should
		 * not be applied at all.
		 */
		public final int applyOrderNo;
		
		public PatternToComponentMapping(String pattern, String componentId, int applyOrderNo) {
			this.pattern = pattern;
			this.componentId = componentId;
			this.applyOrderNo = applyOrderNo;
		}
	}

	public String id;
	public String url;
	public CommitDetails commitDetails;
	public List<PatternToComponentMapping> componentMappings;
	
	/**
	 * The no-argument constructor leaves every field null.
	 */
	public ProjectRepositoryDetails() {	}
	
	public ProjectRepositoryDetails(String id, String url, CommitDetails commitDetails, List<PatternToComponentMapping> componentMappings) {
		this.id = id;
		this.url = url;
		this.commitDetails = commitDetails;
		this.componentMappings = componentMappings;
	}

	@Override
	public int hashCode() {
		return Objects.hash(url);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ProjectRepositoryDetails other = (ProjectRepositoryDetails) obj;
		return Objects.equals(url, other.url);
	}
	
}
