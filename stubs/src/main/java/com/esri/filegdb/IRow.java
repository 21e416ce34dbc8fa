// Stand-in for the host application, not product code.
package com.esri.filegdb;

public interface IRow {
	int getOID() throws GeodatabaseException;

	void setNull(String field) throws GeodatabaseException;

	void setShort(String field, short value) throws GeodatabaseException;

	void setInteger(String field, int value) throws GeodatabaseException;

	void setFloat(String field, float value) throws GeodatabaseException;

	void setDouble(String field, double value) throws GeodatabaseException;

	void setString(String field, String value) throws GeodatabaseException;

	void setGeometry(IShapeBuffer shape) throws GeodatabaseException;

	IShapeBuffer newPointShapeBuffer(IShapeBuffer.ShapeType type, byte[] shape) throws GeodatabaseException;

	IMultiPointShapeBuffer newMultiPointShapeBuffer(IShapeBuffer.ShapeType type, byte[] shape) throws GeodatabaseException;

	IMultiPartShapeBuffer newMultiPartShapeBuffer(IShapeBuffer.ShapeType type, byte[] shape) throws GeodatabaseException;

	IMultiPatchShapeBuffer newMultiPatchShapeBuffer(IShapeBuffer.ShapeType type, byte[] shape) throws GeodatabaseException;

	void close() throws GeodatabaseException;
}
