// Stand-in for the host application, not product code.
package org.corebounce.collections;

import java.util.TreeMap;

public class SortedIntMap<T> extends TreeMap<Integer, T> {
	private static final long serialVersionUID = 1L;
}
