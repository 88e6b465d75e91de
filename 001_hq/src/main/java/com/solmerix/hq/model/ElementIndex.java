/*
 * Base class for integer-valued indexes whose ordering, equality, hash and text all use the
 * wrapped number. Instances of different subclasses with the same value therefore count as equal,
 * and a null index throws when any of these methods reads it.
 */
package com.solmerix.hq.model;

public abstract class ElementIndex implements Comparable<ElementIndex>{
	private final Integer index;
	
	protected ElementIndex(Integer index) {
		this.index = index;
	}
	
	public int get() {
		return index;
	}

	@Override
	public int compareTo(ElementIndex o) {
		return Integer.compare(index, o.index);
	}
	
	
	@Override
	public int hashCode() {
		return index.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if ( obj instanceof ElementIndex ) {
			return
					((ElementIndex)obj).index.equals(index);
		}
		
		return false;
	}
	
	@Override
	public String toString() {
		return index.toString();
	}
}
