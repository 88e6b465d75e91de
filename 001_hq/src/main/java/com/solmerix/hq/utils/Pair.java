package com.solmerix.hq.utils;

/**
 * Two values kept together, either of which may be null.
 */
public final class Pair<A, B> {

	public final A a;
	public final B b;

	public Pair(A a, B b) {
		this.a = a;
		this.b = b;
	}

	/**
	 * The same as new Pair<>(a, b); neither value is checked.
	 */
	public static <A, B> Pair<A, B> makePair(A a, B b) {
		return new Pair<>(a, b);
	}
}
