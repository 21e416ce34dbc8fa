// Stand-in for the host application, not product code.
package org.corebounce.adapters;

import org.corebounce.caf.AbstractAdapter;

public abstract class IntegerAdapter extends AbstractAdapter<Integer> {
	protected IntegerAdapter() {
		super(Integer.class);
	}
}
