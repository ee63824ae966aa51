package com.ixvatro.common.util;

/**
 * A pair of results returned together.
 */
public class TwoReturnValues<A, B> {
	public A firstValue;
	public B secondValue;

	public TwoReturnValues() {
	}

	public TwoReturnValues(A firstValue, B secondValue) {
		this.firstValue = firstValue;
		this.secondValue = secondValue;
	}
}
