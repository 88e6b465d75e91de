/*
 * Mutable holder for a label plus started and done flags.
 */
package com.solmerix.hq.model;

public class ProjectGoal {
	
	public String label;
	public boolean started, done;

}
