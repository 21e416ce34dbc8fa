// Stand-in for the host application, not product code.
package org.corebounce.adapters;

public interface IStorableAdaptableObject {
	String getKey();

	IStorableAdaptableObject copy();
}
