// Stand-in for the host application, not product code.
package org.corebounce.ui;

public class Managed<T> {
	private T value;

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}
}
