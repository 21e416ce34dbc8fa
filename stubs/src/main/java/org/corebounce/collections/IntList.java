// Stand-in for the host application, not product code.
package org.corebounce.collections;

import java.util.Arrays;

public class IntList {
	private int[] values = new int[8];
	private int size;

	public void add(int value) {
		if (size == values.length) {
			values = Arrays.copyOf(values, size * 2);
		}
		values[size++] = value;
	}

	public int[] toSimpleArray() {
		return Arrays.copyOf(values, size);
	}
}
