// Stand-in for the host application, not product code.
package org.corebounce.adapters;

import org.corebounce.caf.AbstractAdapter;

public abstract class DoubleArrayAdapter extends AbstractAdapter<double[]> {
	protected DoubleArrayAdapter() {
		super(double[].class);
	}
}
