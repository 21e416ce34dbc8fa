// Stand-in for the host application, not product code.
package org.corebounce.adapters;

import org.corebounce.caf.AbstractAdapter;

public abstract class BooleanAdapter extends AbstractAdapter<Boolean> {
	protected BooleanAdapter() {
		super(Boolean.class);
	}
}
