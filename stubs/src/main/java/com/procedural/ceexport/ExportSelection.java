// Stand-in for the host application, not product code.
package com.procedural.ceexport;

import java.util.ArrayList;

public class ExportSelection extends ArrayList<IExportable> {
	private static final long serialVersionUID = 1L;
}
