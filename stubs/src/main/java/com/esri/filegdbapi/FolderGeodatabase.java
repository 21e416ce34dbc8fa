// Stand-in for the host application, not product code.
package com.esri.filegdbapi;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.IEnumRows;
import com.esri.filegdb.IFieldDef;
import com.esri.filegdb.IFieldInfo.FieldType;
import com.esri.filegdb.IGeodatabase;
import com.esri.filegdb.IMultiPartShapeBuffer;
import com.esri.filegdb.IMultiPatchShapeBuffer;
import com.esri.filegdb.IMultiPointShapeBuffer;
import com.esri.filegdb.IRow;
import com.esri.filegdb.IShapeBuffer;
import com.esri.filegdb.ITable;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * A geodatabase as a plain folder. Dataset \A\B is the schema file A/B.xml (the data element XML it
 * was created with, plus the fields added later) and the rows file A/B.txt (a header line with the
 * field names, then one line per row, values separated by tabs, \N for null, geometry as hex). Each
 * domain is the file NAME.domain.xml. Open tables are kept in memory and written when closed. A lock
 * file exists while the database is open.
 */
class FolderGeodatabase implements IGeodatabase {
	static final String LOCK_SUFFIX = ".lock";
	private static final String DOMAIN_SUFFIX = ".domain.xml";
	private static final String NULL = "\\N";
	private static final Pattern CONDITION = Pattern.compile("(\\w+)\\s*(=|>|<)\\s*(.+)");

	private final File folder;
	private final File lock;
	private final Map<String, Table> openTables = new HashMap<>();

	FolderGeodatabase(File folder) throws GeodatabaseException {
		this.folder = folder;
		this.lock = new File(folder, "_gdb." + ProcessHandle.current().pid() + "." + System.identityHashCode(this) + LOCK_SUFFIX);
		try {
			lock.createNewFile();
		} catch (IOException e) {
			throw new GeodatabaseException("Cannot lock " + folder, e);
		}
	}

	void close() throws GeodatabaseException {
		for (Table table : openTables.values())
			table.save();
		openTables.clear();
		lock.delete();
	}

	@Override
	public String[] getDomains() {
		final List<String> names = new ArrayList<>();
		final String[] files = folder.list();
		if (files != null)
			for (String file : files)
				if (file.endsWith(DOMAIN_SUFFIX))
					names.add(file.substring(0, file.length() - DOMAIN_SUFFIX.length()));
		return names.toArray(new String[0]);
	}

	@Override
	public void createDomain(String domainXML) throws GeodatabaseException { write(new File(folder, text(parse(domainXML).getDocumentElement(), "DomainName") + DOMAIN_SUFFIX), domainXML); }

	@Override
	public List<String> getDatasetDefinitions() throws GeodatabaseException {
		final List<String> result = new ArrayList<>();
		collectDefinitions(folder, result);
		return result;
	}

	private void collectDefinitions(File dir, List<String> result) throws GeodatabaseException {
		final File[] files = dir.listFiles();
		if (files == null)
			return;
		Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory())
				collectDefinitions(file, result);
			else if (file.getName().endsWith(".xml") && !file.getName().endsWith(DOMAIN_SUFFIX))
				result.add(read(file));
		}
	}

	@Override
	public void createFeatureDataset(String featureDatasetXML) throws GeodatabaseException {
		final File file = file(text(parse(featureDatasetXML).getDocumentElement(), "CatalogPath"), ".xml");
		if (!file.exists())
			write(file, featureDatasetXML);
	}

	@Override
	public ITable createTable(String tableXML, String parentPath) throws GeodatabaseException {
		final Document schema = parse(tableXML);
		final String path = text(schema.getDocumentElement(), "CatalogPath");
		if (file(path, ".xml").exists())
			throw new GeodatabaseException("Dataset " + path + " exists already");
		final Table table = new Table(path, schema);
		table.save();
		openTables.put(path, table);
		return table;
	}

	@Override
	public ITable openTable(String path) throws GeodatabaseException {
		Table table = openTables.get(path);
		if (table == null) {
			final File file = file(path, ".xml");
			if (!file.exists())
				throw new GeodatabaseException("Table " + path + " not found");
			final Document schema = parse(read(file));
			if ("esriDTFeatureDataset".equals(text(schema.getDocumentElement(), "DatasetType")))
				throw new GeodatabaseException(path + " is not a table");
			table = new Table(path, schema);
			table.load();
			openTables.put(path, table);
		}
		return table;
	}

	@Override
	public void closeTable(ITable table) throws GeodatabaseException {
		final Table t = (Table) table;
		t.save();
		openTables.remove(t.path);
	}

	@Override
	public void delete(String path, String datasetType) {
		openTables.remove(path);
		file(path, ".xml").delete();
		file(path, ".txt").delete();
	}

	private File file(String path, String suffix) {
		return new File(folder, path.replace('\\', '/').replaceFirst("^/+", "") + suffix);
	}

	private static Element child(Element parent, String tag) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && n.getNodeName().equals(tag))
				return (Element) n;
		return null;
	}

	private static String text(Element parent, String tag) {
		final Element e = child(parent, tag);
		return e != null ? e.getTextContent().trim() : null;
	}

	private static Document parse(String xml) throws GeodatabaseException {
		try {
			final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			stripBlanks(doc.getDocumentElement());
			return doc;
		} catch (Exception e) {
			throw new GeodatabaseException("Invalid XML definition", e);
		}
	}

	/** Removes indentation, so that serializing again indents cleanly. */
	private static void stripBlanks(Node node) {
		for (Node n = node.getFirstChild(), next; n != null; n = next) {
			next = n.getNextSibling();
			if (n.getNodeType() == Node.TEXT_NODE && n.getTextContent().trim().isEmpty())
				node.removeChild(n);
			else
				stripBlanks(n);
		}
	}

	private static String serialize(Document doc) throws GeodatabaseException {
		try {
			final Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			final StringWriter out = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			throw new GeodatabaseException("Cannot write XML", e);
		}
	}

	private static String read(File file) throws GeodatabaseException {
		try {
			return Files.readString(file.toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new GeodatabaseException("Cannot read " + file, e);
		}
	}

	private static void write(File file, String content) throws GeodatabaseException {
		try {
			file.getParentFile().mkdirs();
			Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new GeodatabaseException("Cannot write " + file, e);
		}
	}

	private static String encode(Object value) {
		if (value == null)
			return NULL;
		if (value instanceof byte[])
			return HexFormat.of().formatHex((byte[]) value);
		return String.valueOf(value).replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
	}

	private static Object decode(String s, FieldType type) {
		if (s.equals(NULL))
			return null;
		if (type == FieldType.esriFieldTypeGeometry)
			return HexFormat.of().parseHex(s);
		final StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				c = s.charAt(++i);
				c = c == 't' ? '\t' : c == 'n' ? '\n' : c == 'r' ? '\r' : c;
			}
			b.append(c);
		}
		final String t = b.toString();
		switch (type) {
		case esriFieldTypeSmallInteger:
			return Short.valueOf(t);
		case esriFieldTypeInteger:
		case esriFieldTypeOID:
			return Integer.valueOf(t);
		case esriFieldTypeSingle:
			return Float.valueOf(t);
		case esriFieldTypeDouble:
			return Double.valueOf(t);
		default:
			return t;
		}
	}

	/** Evaluates where clauses of the form "F = 'text'", "F = 5", "F > 1.5 AND F < 2.5". */
	private static boolean matches(Row row, String where) {
		if (where == null || where.trim().isEmpty())
			return true;
		// Only comparisons with =, > or < joined by AND are understood. Any other condition, such
		// as one using OR, LIKE or IS NULL, quietly matches no row here, unlike the File
		// Geodatabase API, which supports those forms.
		for (String condition : where.trim().split("(?i)\\s+AND\\s+")) {
			final Matcher m = CONDITION.matcher(condition.trim());
			if (!m.matches())
				return false;
			final Object value = row.values.get(m.group(1));
			final String literal = m.group(3).trim();
			final int c;
			if (literal.startsWith("'") && literal.endsWith("'") && literal.length() > 1)
				c = value == null ? -1 : String.valueOf(value).compareTo(literal.substring(1, literal.length() - 1).replace("''", "'"));
			else if (value instanceof Number)
				c = Double.compare(((Number) value).doubleValue(), Double.parseDouble(literal));
			else
				return false;
			if (m.group(2).equals("=") ? c != 0 : m.group(2).equals(">") ? c <= 0 : c >= 0)
				return false;
		}
		return true;
	}

	private static class Field implements IFieldDef {
		final String name;
		final FieldType type;

		Field(String name, FieldType type) {
			this.name = name;
			this.type = type;
		}

		@Override
		public String getName() { return name; }
	}

	private class Table implements ITable {
		final String path;
		final Document schema;
		final Element fieldArray;
		final List<Field> fields = new ArrayList<>();
		final TreeMap<Integer, Row> rows = new TreeMap<>();

		Table(String path, Document schema) {
			this.path = path;
			this.schema = schema;
			this.fieldArray = child(child(schema.getDocumentElement(), "Fields"), "FieldArray");
			for (Node n = fieldArray.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element)
					fields.add(new Field(text((Element) n, "Name"), FieldType.valueOf(text((Element) n, "Type"))));
		}

		Field field(String name, FieldType type) {
			for (Field f : fields)
				if (name != null ? f.name.equalsIgnoreCase(name) : f.type == type)
					return f;
			return null;
		}

		void load() throws GeodatabaseException {
			final File file = file(path, ".txt");
			if (!file.exists())
				return;
			final String[] lines = read(file).split("\n");
			final String[] header = lines[0].split("\t", -1);
			for (int i = 1; i < lines.length; i++) {
				final String[] cells = lines[i].split("\t", -1);
				final Row row = new Row(this);
				for (int j = 0; j < header.length && j < cells.length; j++) {
					final Field f = field(header[j], null);
					if (f != null)
						row.values.put(f.name, decode(cells[j], f.type));
				}
				final Field oid = field(null, FieldType.esriFieldTypeOID);
				row.oid = oid != null && row.values.get(oid.name) != null ? (Integer) row.values.get(oid.name) : rows.size() + 1;
				rows.put(row.oid, row);
			}
		}

		void save() throws GeodatabaseException {
			write(file(path, ".xml"), serialize(schema));
			final StringBuilder b = new StringBuilder();
			for (Field f : fields)
				b.append(f == fields.get(0) ? "" : "\t").append(f.name);
			b.append('\n');
			for (Row row : rows.values()) {
				for (Field f : fields)
					b.append(f == fields.get(0) ? "" : "\t").append(encode(row.values.get(f.name)));
				b.append('\n');
			}
			write(file(path, ".txt"), b.toString());
		}

		@Override
		public List<IFieldDef> getFields() { return new ArrayList<>(fields); }

		@Override
		public void addField(String fieldXML) throws GeodatabaseException {
			final Element source = parse(fieldXML).getDocumentElement();
			final String name = text(source, "Name");
			if (name == null || field(name, null) != null)
				throw new GeodatabaseException("Cannot add field " + name + " to " + path);
			final Element field = (Element) fieldArray.appendChild(schema.createElement("Field"));
			field.setAttribute("xsi:type", "esri:Field");
			for (Node n = source.getFirstChild(); n != null; n = n.getNextSibling())
				field.appendChild(schema.importNode(n, true));
			fields.add(new Field(name, FieldType.valueOf(text(source, "Type"))));
			write(file(path, ".xml"), serialize(schema));
		}

		@Override
		public int getRowCount() { return rows.size(); }

		/**
		 * Both subfields and recycling are ignored. Every row found is the table's own Row object
		 * holding all its fields, so changing a row alters the stored one even before update is
		 * called. The File Geodatabase API instead returns only the named fields.
		 */
		@Override
		public IEnumRows search(String subfields, String whereClause, boolean recycling) {
			final List<IRow> found = new ArrayList<>();
			for (Row row : rows.values())
				if (matches(row, whereClause))
					found.add(row);
			final Iterator<IRow> it = found.iterator();
			return new IEnumRows() {
				@Override
				public IRow next() { return it.hasNext() ? it.next() : null; }

				@Override
				public void close() { }
			};
		}

		@Override
		public IRow createRowObject() { return new Row(this); }

		@Override
		public void insert(IRow row) {
			final Row r = (Row) row;
			r.oid = rows.isEmpty() ? 1 : rows.lastKey() + 1;
			final Field oid = field(null, FieldType.esriFieldTypeOID);
			if (oid != null)
				r.values.put(oid.name, r.oid);
			rows.put(r.oid, r);
		}

		@Override
		public void update(IRow row) {
			final Row r = (Row) row;
			if (rows.containsKey(r.oid))
				rows.put(r.oid, r);
		}

		@Override
		public void delete(IRow row) { rows.remove(((Row) row).oid); }

		/**
		 * Both lock methods do nothing in this stub, unlike the File Geodatabase API, where
		 * SetWriteLock locks the table for a run of edits and FreeWriteLock releases it.
		 */
		@Override
		public void setWriteLock() { }

		@Override
		public void freeWriteLock() { }
	}

	private static class Row implements IRow {
		final Table table;
		final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		int oid = -1;

		Row(Table table) {
			this.table = table;
		}

		private void set(String field, Object value) throws GeodatabaseException {
			if (table.field(field, null) == null)
				throw new GeodatabaseException("Field " + field + " not found in " + table.path);
			values.put(field, value);
		}

		@Override
		public int getOID() { return oid; }

		@Override
		public void setNull(String field) throws GeodatabaseException { set(field, null); }

		@Override
		public void setShort(String field, short value) throws GeodatabaseException { set(field, value); }

		@Override
		public void setInteger(String field, int value) throws GeodatabaseException { set(field, value); }

		@Override
		public void setFloat(String field, float value) throws GeodatabaseException { set(field, value); }

		@Override
		public void setDouble(String field, double value) throws GeodatabaseException { set(field, value); }

		@Override
		public void setString(String field, String value) throws GeodatabaseException { set(field, value); }

		@Override
		public void setGeometry(IShapeBuffer shape) throws GeodatabaseException {
			final Field geometry = table.field(null, FieldType.esriFieldTypeGeometry);
			if (geometry == null)
				throw new GeodatabaseException(table.path + " has no geometry field");
			values.put(geometry.name, shape != null ? shape.getBuffer() : null);
		}

		@Override
		public IShapeBuffer newPointShapeBuffer(IShapeBuffer.ShapeType type, byte[] shape) { return new ShapeBuffer(shape); }

		@Override
		public IMultiPointShapeBuffer newMultiPointShapeBuffer(IShapeBuffer.ShapeType type, byte[] shape) { return new ShapeBuffer(shape); }

		@Override
		public IMultiPartShapeBuffer newMultiPartShapeBuffer(IShapeBuffer.ShapeType type, byte[] shape) { return new ShapeBuffer(shape); }

		@Override
		public IMultiPatchShapeBuffer newMultiPatchShapeBuffer(IShapeBuffer.ShapeType type, byte[] shape) { return new ShapeBuffer(shape); }

		@Override
		public void close() { }
	}

	/** The engine's shape buffers already carry their extent, so calculateExtent has nothing to do. */
	private static class ShapeBuffer implements IMultiPointShapeBuffer, IMultiPartShapeBuffer, IMultiPatchShapeBuffer {
		private final byte[] buffer;

		ShapeBuffer(byte[] buffer) {
			this.buffer = buffer;
		}

		@Override
		public byte[] getBuffer() { return buffer; }

		@Override
		public void calculateExtent() { }
	}
}
