// Stand-in for the host application, not product code.
package com.esri.formats.filegdb;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.IFieldInfo.FieldType;
import com.esri.filegdb.IRow;
import com.esri.filegdb.util.AbstractDatasetInfo;
import com.esri.filegdb.util.FieldMetadata;
import com.esri.lang.cga.CGABackendInfo.SimpleType;

import java.lang.reflect.Array;

import org.corebounce.collections.Tuple2;

/** Converts CGA attribute values to geodatabase field values and writes them into rows. */
public class FieldHandler {
	/**
	 * Splits "Table.field" (after the last '/') into the related dataset path "\Table" and the field
	 * name; names without a dot give (null, name).
	 */
	public static Tuple2<String, String> attributeNameToRelatedField(String cgaName) {
		final String name = cgaName.substring(cgaName.lastIndexOf('/') + 1);
		final int dot = name.indexOf('.');
		if (dot <= 0 || dot == name.length() - 1)
			return new Tuple2<>(null, name);
		return new Tuple2<>(AbstractDatasetInfo.createPath(new String[] { name.substring(0, dot) }), name.substring(dot + 1));
	}

	/** Converts a CGA value (or each element of an array) to the Java type of the field. */
	public static Object cgaToGDB(FieldMetadata field, Object value, SimpleType type) {
		if (value == null)
			return null;
		if (value.getClass().isArray()) {
			final Object[] result = new Object[Array.getLength(value)];
			for (int i = 0; i < result.length; i++)
				result[i] = cgaToGDB(field, Array.get(value, i), type);
			return result;
		}
		final Double number = toNumber(value);
		switch (field.getType()) {
		case esriFieldTypeSmallInteger:
			return number != null ? Short.valueOf((short) Math.round(number)) : null;
		case esriFieldTypeInteger:
		case esriFieldTypeOID:
			return number != null ? Integer.valueOf((int) Math.round(number)) : null;
		case esriFieldTypeSingle:
			return number != null ? Float.valueOf(number.floatValue()) : null;
		case esriFieldTypeDouble:
			return number;
		default:
			if (value instanceof Double && (Double) value == Math.rint((Double) value) && !((Double) value).isInfinite())
				return String.valueOf(((Double) value).longValue());
			return String.valueOf(value);
		}
	}

	private static Double toNumber(Object value) {
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		if (value instanceof Boolean)
			return (Boolean) value ? 1.0 : 0.0;
		try {
			return Double.valueOf(String.valueOf(value).trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Writes a value converted by cgaToGDB; arrays are written as a JSON array string. */
	public static void putGDBValue(IRow row, String name, FieldType type, Object value) throws GeodatabaseException {
		if (value instanceof Object[]) {
			final StringBuilder json = new StringBuilder("[");
			for (Object element : (Object[]) value) {
				json.append(json.length() > 1 ? "," : "");
				json.append(element instanceof String ? "\"" + ((String) element).replace("\\", "\\\\").replace("\"", "\\\"") + "\"" : String.valueOf(element));
			}
			value = json.append(']').toString();
		}
		final Double number = value != null ? toNumber(value) : null;
		switch (type) {
		case esriFieldTypeOID:
		case esriFieldTypeGeometry:
			return;
		case esriFieldTypeSmallInteger:
		case esriFieldTypeInteger:
		case esriFieldTypeSingle:
		case esriFieldTypeDouble:
			if (number == null)
				row.setNull(name);
			else if (type == FieldType.esriFieldTypeSmallInteger)
				row.setShort(name, (short) Math.round(number));
			else if (type == FieldType.esriFieldTypeInteger)
				row.setInteger(name, (int) Math.round(number));
			else if (type == FieldType.esriFieldTypeSingle)
				row.setFloat(name, number.floatValue());
			else
				row.setDouble(name, number);
			return;
		default:
			if (value == null)
				row.setNull(name);
			else
				row.setString(name, String.valueOf(value));
		}
	}
}
