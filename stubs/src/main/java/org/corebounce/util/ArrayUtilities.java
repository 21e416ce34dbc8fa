// Stand-in for the host application, not product code.
package org.corebounce.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

public class ArrayUtilities {
	/** A copy of an array (its elements shared); any other value as it is. */
	public static Object copy(Object value) {
		if (value == null || !value.getClass().isArray())
			return value;
		final int length = Array.getLength(value);
		final Object result = Array.newInstance(value.getClass().getComponentType(), length);
		System.arraycopy(value, 0, result, 0, length);
		return result;
	}

	public static <T> T[] append(T[] array, T element) {
		final T[] result = Arrays.copyOf(array, array.length + 1);
		result[array.length] = element;
		return result;
	}

	public static boolean containsEquals(Object[] array, Object element) {
		for (final Object o : array) {
			if (o == null ? element == null : o.equals(element)) {
				return true;
			}
		}
		return false;
	}

	public static Object[] generate(Object value, int count) {
		final Object[] result = new Object[count];
		Arrays.fill(result, value);
		return result;
	}

	public static <T> Set<T> toSortedSet(T[] array) {
		return new TreeSet<T>(Arrays.asList(array));
	}

	public static Boolean[] toObjectArray(boolean[] array) {
		return (Boolean[]) box(array, Boolean.class);
	}

	public static Integer[] toObjectArray(int[] array) {
		return (Integer[]) box(array, Integer.class);
	}

	public static Double[] toObjectArray(double[] array) {
		return (Double[]) box(array, Double.class);
	}

	private static Object[] box(Object array, Class<?> type) {
		final Object[] result = (Object[]) Array.newInstance(type, Array.getLength(array));
		for (int i = 0; i < result.length; i++) {
			result[i] = Array.get(array, i);
		}
		return result;
	}
}
