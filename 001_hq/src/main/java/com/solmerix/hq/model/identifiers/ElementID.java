package com.solmerix.hq.model.identifiers;

import java.util.Objects;

/**
 * Base of every identifier: a string value that decides equality and is written as is.
 */
public abstract class ElementID {

	private final String id;

	protected ElementID(String id) {
		this.id = id;
	}

	public String get() {
		return id;
	}

	@Override
	public int hashCode() {
		// A null id hashes to 0, in line with equals, where two null ids are equal.
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Exact class match, so two different subclasses holding the same string stay unequal.
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		return Objects.equals(id, ((ElementID) obj).id);
	}

	@Override
	public String toString() {
		return id;
	}
}
