// Stand-in for the host application, not product code.
package org.corebounce.util;

import java.util.ArrayList;
import java.util.List;

public class AsciiTable {
	private final List<String[]> rows = new ArrayList<String[]>();
	private boolean border = true;
	private boolean rowBorder = true;
	private boolean headerRowBorder = true;
	private boolean columnBorder = true;
	private boolean headerColumnBorder = true;

	public AsciiTable(String[] header) {
		rows.add(header.clone());
	}

	public AsciiTable setDrawBorder(boolean draw) {
		border = draw;
		return this;
	}

	public AsciiTable setDrawRowBorder(boolean draw) {
		rowBorder = draw;
		return this;
	}

	public AsciiTable setDrawHeaderRowBorder(boolean draw) {
		headerRowBorder = draw;
		return this;
	}

	public AsciiTable setDrawColumnBorder(boolean draw) {
		columnBorder = draw;
		return this;
	}

	public AsciiTable setDrawHeaderColumnBorder(boolean draw) {
		headerColumnBorder = draw;
		return this;
	}

	public void addLine(Object[] line) {
		final String[] row = new String[rows.get(0).length];
		for (int i = 0; i < row.length; i++) {
			row[i] = i < line.length ? String.valueOf(line[i]) : "";
		}
		rows.add(row);
	}

	public String getTable() {
		final int[] widths = new int[rows.get(0).length];
		for (final String[] row : rows) {
			for (int i = 0; i < widths.length; i++) {
				widths[i] = Math.max(widths[i], row[i].length());
			}
		}
		final StringBuilder sb = new StringBuilder();
		if (border) {
			rule(sb, widths);
		}
		for (int r = 0; r < rows.size(); r++) {
			if (r > 1 && rowBorder || r == 1 && headerRowBorder) {
				rule(sb, widths);
			}
			sb.append(border ? "| " : "");
			for (int i = 0; i < widths.length; i++) {
				if (i > 0) {
					sb.append(separator(i) ? " | " : "   ");
				}
				sb.append(rows.get(r)[i]).append(" ".repeat(widths[i] - rows.get(r)[i].length()));
			}
			sb.append(border ? " |" : "").append('\n');
		}
		if (border) {
			rule(sb, widths);
		}
		return sb.toString();
	}

	private boolean separator(int column) {
		return column == 1 ? headerColumnBorder : columnBorder;
	}

	private void rule(StringBuilder sb, int[] widths) {
		sb.append(border ? "+-" : "");
		for (int i = 0; i < widths.length; i++) {
			if (i > 0) {
				sb.append(separator(i) ? "-+-" : "---");
			}
			sb.append("-".repeat(widths[i]));
		}
		sb.append(border ? "-+" : "").append('\n');
	}
}
