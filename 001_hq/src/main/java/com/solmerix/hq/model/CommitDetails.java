/*
 * Two fixed constants, ALL and HIDE, used by ProjectRepositoryDetails.
 */
package com.solmerix.hq.model;

public enum CommitDetails {
	ALL, HIDE
}
