// Stand-in for the host application, not product code.
package org.corebounce.adapters;

import java.util.List;

import org.corebounce.caf.Flags;
import org.corebounce.caf.I18Ncaf;
import org.corebounce.caf.IRowAdapter;

public class TranslatingRowAdapter implements IRowAdapter<Object> {
	private final IRowAdapter<Object> rows;

	@SuppressWarnings("unchecked")
	public TranslatingRowAdapter(IRowAdapter<?> rows) {
		this.rows = (IRowAdapter<Object>) rows;
	}

	@Override
	public String[] getColumnLabels() {
		final String[] labels = rows.getColumnLabels().clone();
		for (int i = 0; i < labels.length; i++)
			labels[i] = I18Ncaf.t(labels[i]);
		return labels;
	}

	@Override
	public int[] getColumnWidths() {
		return rows.getColumnWidths();
	}

	@Override
	public Class<?>[] getColumnTypes() {
		return rows.getColumnTypes();
	}

	@Override
	public Flags[] getColumnFlags() {
		return rows.getColumnFlags();
	}

	@Override
	public Object getValue(List<Object> table, Object item, int col) {
		final Object value = rows.getValue(table, item, col);
		return value instanceof String ? I18Ncaf.t((String) value) : value;
	}

	@Override
	public void set(List<Object> table, Object item, int col, Object value) {
		final Flags flags = rows.getColumnFlags()[col];
		final Object items = flags == null ? null : flags.get(Flags.Flag.FIXED_LIST);
		if (value instanceof String && items instanceof Object[])
			for (Object english : (Object[]) items)
				if (value.equals(I18Ncaf.t(english.toString())))
					value = english;
		rows.set(table, item, col, value);
	}
}
