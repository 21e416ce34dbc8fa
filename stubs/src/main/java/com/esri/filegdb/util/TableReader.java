// Stand-in for the host application, not product code.
package com.esri.filegdb.util;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.IEnumRows;
import com.esri.filegdb.IGeodatabase.DatasetType;
import com.esri.filegdb.ITable;

import java.util.Map;

public class TableReader extends DatasetReader {
	public TableReader(String path, String alias, Map<String, FieldMetadata> fields) {
		this(path, alias, DatasetType.TABLE, fields);
	}

	protected TableReader(String path, String alias, DatasetType type, Map<String, FieldMetadata> fields) {
		super(path, alias, type, fields);
	}

	/** Rows whose object id field (OBJECTID if oidField is null) equals oid. */
	public static IEnumRows findExistingRow(ITable table, FieldMetadata oidField, int oid) throws GeodatabaseException {
		return table.search("*", (oidField != null ? oidField.getName() : "OBJECTID") + " = " + oid, false);
	}
}
