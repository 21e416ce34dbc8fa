// Stand-in for the host application, not product code.
package com.esri.filegdb;

import java.util.List;

public interface ITable {
	List<IFieldDef> getFields() throws GeodatabaseException;

	void addField(String fieldXML) throws GeodatabaseException;

	int getRowCount() throws GeodatabaseException;

	IEnumRows search(String subfields, String whereClause, boolean recycling) throws GeodatabaseException;

	IRow createRowObject() throws GeodatabaseException;

	void insert(IRow row) throws GeodatabaseException;

	void update(IRow row) throws GeodatabaseException;

	void delete(IRow row) throws GeodatabaseException;

	void setWriteLock() throws GeodatabaseException;

	void freeWriteLock() throws GeodatabaseException;
}
