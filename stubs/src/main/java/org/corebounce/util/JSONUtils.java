// Stand-in for the host application, not product code.
package org.corebounce.util;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonGenerator;

public class JSONUtils {
	public static void writeArray(JsonGenerator gen, String name, float[] values) throws IOException {
		gen.writeArrayFieldStart(name);
		for (final float v : values) {
			gen.writeNumber(v);
		}
		gen.writeEndArray();
	}

	public static void writeArray(JsonGenerator gen, String name, double[] values) throws IOException {
		gen.writeFieldName(name);
		gen.writeArray(values, 0, values.length);
	}

	public static void writeArray(JsonGenerator gen, String name, String[] values) throws IOException {
		gen.writeFieldName(name);
		gen.writeArray(values, 0, values.length);
	}

	public static void writeArray(JsonGenerator gen, String name, float[][] values) throws IOException {
		gen.writeArrayFieldStart(name);
		for (final float[] row : values) {
			gen.writeStartArray();
			for (final float v : row) {
				gen.writeNumber(v);
			}
			gen.writeEndArray();
		}
		gen.writeEndArray();
	}
}
