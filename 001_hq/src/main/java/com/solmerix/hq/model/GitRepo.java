package com.solmerix.hq.model;

import com.solmerix.hq.model.identifiers.RepositoryID;

/**
 * A git repository, known by its hash.
 */
public class GitRepo {

	/**
	 * Not final and unset after construction; callers assign it, and matching goes by its value.
	 */
	public RepositoryID repositoryHash;
}
