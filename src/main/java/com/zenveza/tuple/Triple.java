/*
 * Mutable holder for three public int values set by the constructor.
 */
package com.zenveza.tuple;

public final class Triple {

	public int first;
	public int second;
	public int third;

	public Triple(final int first, final int second, final int third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}
}
