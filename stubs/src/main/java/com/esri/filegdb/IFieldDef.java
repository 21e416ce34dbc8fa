// Stand-in for the host application, not product code.
package com.esri.filegdb;

public interface IFieldDef {
	String getName();
}
