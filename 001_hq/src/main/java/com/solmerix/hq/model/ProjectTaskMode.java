/*
 * Two task modes, with byName resolving a name to one of them.
 */
package com.solmerix.hq.model;

public enum ProjectTaskMode {
	AUTO, MANUAL;
	
	/**
	 * The lookup ignores case and falls back to AUTO, so "manual" gives MANUAL, while "x" or null
	 * gives AUTO.
	 */
	public static ProjectTaskMode byName(String name) {
		for ( ProjectTaskMode m : values() ) {
			if ( m.name().equalsIgnoreCase(name) ) {
				return m;
			}
		}
		
		return AUTO;
	}
}
