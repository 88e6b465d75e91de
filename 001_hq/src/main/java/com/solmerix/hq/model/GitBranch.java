package com.solmerix.hq.model;

/**
 * A git branch, known by its name.
 */
public class GitBranch {

	/**
	 * The full name as given, any slash-separated prefix such as feature/ included.
	 */
	public final String name;

	public GitBranch(String name) {
		this.name = name;
	}
}
