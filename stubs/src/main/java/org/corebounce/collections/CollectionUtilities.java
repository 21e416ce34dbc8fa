// Stand-in for the host application, not product code.
package org.corebounce.collections;

import java.util.Arrays;
import java.util.Collection;

public class CollectionUtilities {
	public static <T> void addAll(Collection<? super T> target, Collection<? extends T> source) {
		target.addAll(source);
	}

	@SafeVarargs
	public static <T> void append(Collection<? super T> target, T... source) {
		target.addAll(Arrays.asList(source));
	}
}
