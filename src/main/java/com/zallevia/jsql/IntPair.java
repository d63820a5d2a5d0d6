/*
 * Mutable pair of int values, both set by the constructor.
 */
package com.zallevia.jsql;

public class IntPair
{
	public int first, second;
	public IntPair(int firstInt, int secondInt) {
		first = firstInt; second=secondInt;
	}
}
