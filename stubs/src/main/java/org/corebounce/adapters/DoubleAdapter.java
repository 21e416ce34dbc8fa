// Stand-in for the host application, not product code.
package org.corebounce.adapters;

import org.corebounce.caf.AbstractAdapter;

public abstract class DoubleAdapter extends AbstractAdapter<Double> {
	protected DoubleAdapter() {
		super(Double.class);
	}
}
