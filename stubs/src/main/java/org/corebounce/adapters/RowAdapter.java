// Stand-in for the host application, not product code.
package org.corebounce.adapters;

import org.corebounce.caf.Flags;
import org.corebounce.caf.IRowAdapter;

public abstract class RowAdapter<R> implements IRowAdapter<R> {
	private final String[] labels;
	private final int[] widths;
	private final Class<?>[] types;
	private final Flags[] flags;

	protected RowAdapter(String[] labels, int[] widths, Class<?>[] types, Flags[] flags) {
		this.labels = labels;
		this.widths = widths;
		this.types = types;
		this.flags = flags;
	}

	public abstract R createRow(R row);

	@Override
	public String[] getColumnLabels() {
		return labels;
	}

	@Override
	public int[] getColumnWidths() {
		return widths;
	}

	@Override
	public Class<?>[] getColumnTypes() {
		return types;
	}

	@Override
	public Flags[] getColumnFlags() {
		return flags;
	}
}
