// Stand-in for the host application, not product code.
package com.esri.filegdb;

public interface IEnumRows {
	IRow next() throws GeodatabaseException;

	void close() throws GeodatabaseException;
}
