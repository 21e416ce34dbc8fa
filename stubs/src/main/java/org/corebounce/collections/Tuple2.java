// Stand-in for the host application, not product code.
package org.corebounce.collections;

public class Tuple2<L, R> {
	public final L left;
	public final R right;

	public Tuple2(L left, R right) {
		this.left = left;
		this.right = right;
	}
}
