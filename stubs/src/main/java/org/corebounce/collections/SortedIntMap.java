// Stand-in for the host application, not product code.
package org.corebounce.collections;

public class SortedIntMap<T0> {
}
