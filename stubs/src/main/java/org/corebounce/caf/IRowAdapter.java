// Stand-in for the host application, not product code.
package org.corebounce.caf;

import java.util.List;

public interface IRowAdapter<R> {
	String[] getColumnLabels();

	int[] getColumnWidths();

	Class<?>[] getColumnTypes();

	Flags[] getColumnFlags();

	Object getValue(List<R> table, R item, int col);

	void set(List<R> table, R item, int col, Object value);
}
