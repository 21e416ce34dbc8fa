// Stand-in for the host application, not product code.
package org.corebounce.adapters;

import org.corebounce.caf.AbstractAdapter;

public abstract class StringAdapter extends AbstractAdapter<String> {
	protected StringAdapter() {
		super(String.class);
	}
}
