// Stand-in for the host application, not product code.
package com.esri.filegdb.util;

import com.esri.filegdb.IGeodatabase;

import java.util.Map;

public interface IDatasetInfo {
	String getPath();

	String getName();

	String getAlias();

	IGeodatabase.DatasetType getType();

	Map<String, FieldMetadata> getFields();
}
