// Stand-in for the host application, not product code.
package com.esri.filegdb;

public interface IFieldInfo {
	enum FieldType {
		esriFieldTypeSmallInteger, esriFieldTypeInteger, esriFieldTypeSingle, esriFieldTypeDouble, esriFieldTypeString, esriFieldTypeDate,
		esriFieldTypeOID, esriFieldTypeGeometry
	}
}
