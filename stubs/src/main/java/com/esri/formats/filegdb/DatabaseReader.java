// Stand-in for the host application, not product code.
package com.esri.formats.filegdb;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.IFieldInfo.FieldType;
import com.esri.filegdb.IGeodatabase;
import com.esri.filegdb.IShapeBuffer.ShapeTypeE;
import com.esri.filegdb.util.Domain;
import com.esri.filegdb.util.FeatureClassReader;
import com.esri.filegdb.util.FieldMetadata;
import com.esri.filegdb.util.IDatasetReader;
import com.esri.filegdb.util.IFileGDBThread;
import com.esri.filegdb.util.TableReader;

import java.io.StringReader;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.corebounce.io.XFile;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/** Reads the datasets of a geodatabase, keyed by their path. */
public class DatabaseReader implements IFileGDBThread, IGeodatabaseDriverProvider {
	protected IGeodatabase database;
	protected String name;
	protected Map<String, IDatasetReader> datasets = new LinkedHashMap<>();
	protected Map<String, Domain> domains = new LinkedHashMap<>();

	protected void open(XFile gdbFile) throws GeodatabaseException {
		database = DRIVER.openGeodatabase(XFile.getFile(gdbFile), false);
		name = gdbFile.getName();
		read();
	}

	/** Creates a reader per table and feature class from its schema XML. */
	protected void read() throws GeodatabaseException {
		for (String xml : database.getDatasetDefinitions()) {
			final Element root;
			try {
				root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
			} catch (Exception e) {
				throw new GeodatabaseException("Invalid dataset definition", e);
			}
			final String type = text(root, "DatasetType");
			final String path = text(root, "CatalogPath");
			final String alias = text(root, "AliasName");
			if ("esriDTTable".equals(type)) {
				datasets.put(path, new TableReader(path, alias, readFields(root)));
			} else if ("esriDTFeatureClass".equals(type)) {
				final String shape = "shape" + text(root, "ShapeType").substring("esriGeometry".length());
				final boolean z = "true".equals(text(root, "HasZ")) && !shape.equals("shapeMultiPatch");
				datasets.put(path, new FeatureClassReader(path, alias, readFields(root), ShapeTypeE.valueOf(shape + (z ? "Z" : "")), null));
			}
		}
	}

	private static Map<String, FieldMetadata> readFields(Element root) {
		final Map<String, FieldMetadata> fields = new LinkedHashMap<>();
		for (Node n = child(child(root, "Fields"), "FieldArray").getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				final Element f = (Element) n;
				final Element domain = child(f, "Domain");
				final String name = text(f, "Name");
				fields.put(name, new FieldMetadata(name, text(f, "AliasName"), FieldType.valueOf(text(f, "Type")), domain != null ? text(domain, "DomainName") : null));
			}
		}
		return fields;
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

	protected void close() throws GeodatabaseException {
		if (database != null)
			DRIVER.closeGeodatabase(database);
		database = null;
	}

	public String getName() {
		return name;
	}

	public String getBaseName() {
		return name.endsWith(".gdb") ? name.substring(0, name.length() - 4) : name;
	}

	public Map<String, Domain> getDomains() {
		return domains;
	}

	public Collection<IDatasetReader> getDatasetReaders() {
		return datasets.values();
	}

	public static DatabaseReader create(XFile file) throws GeodatabaseException {
		return DatabaseFactory.get().create(file, DatabaseReader.class);
	}

	public static void destroy(DatabaseReader database) throws GeodatabaseException {
		DatabaseFactory.get().destroy(database);
	}
}
