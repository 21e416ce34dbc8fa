// Stand-in for the host application, not product code.
package com.esri.formats.filegdb;

import com.esri.filegdb.IFieldInfo.FieldType;
import com.esri.filegdb.util.AbstractDatasetInfo;
import com.esri.filegdb.util.FieldMetadata;
import com.procedural.coords.CoordSys;

import java.io.IOException;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/** Builds the ArcGIS XML definition of a dataset; toString gives the XML text. */
public abstract class AbstractSchemaGenerator {
	protected final String path;
	protected final String alias;
	protected final FieldMetadata indexField;

	protected AbstractSchemaGenerator(String path, String alias, FieldMetadata indexField) {
		this.path = path;
		this.alias = alias;
		this.indexField = indexField;
	}

	protected abstract void createDocument(Document doc) throws DOMException, SAXException, IOException, ParserConfigurationException;

	public String getName() {
		return AbstractDatasetInfo.getName(path);
	}

	protected static void addNamespaceAttributes(Element element) {
		element.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		element.setAttribute("xmlns:xs", "http://www.w3.org/2001/XMLSchema");
		element.setAttribute("xmlns:esri", "http://www.esri.com/schemas/ArcGIS/10.1");
	}

	private static Element append(Document doc, Element parent, String tag, Object text) {
		final Element e = (Element) parent.appendChild(doc.createElement(tag));
		if (text != null)
			e.setTextContent(String.valueOf(text));
		return e;
	}

	/** A Field element named prefix + "Field"; the prefix "esri:" gives a standalone definition. */
	protected static Element createFieldDefinition(Document doc, String prefix, String name, String alias, FieldType type, boolean isNullable,
			Object defaultValue, int length, Element geometryDef, String domainName, boolean required) {
		final Element field = doc.createElement(prefix + "Field");
		if (!prefix.isEmpty())
			addNamespaceAttributes(field);
		field.setAttribute("xsi:type", "esri:Field");
		append(doc, field, "Name", name);
		append(doc, field, "Type", type.name());
		append(doc, field, "IsNullable", isNullable);
		append(doc, field, "Length", length);
		append(doc, field, "Precision", 0);
		append(doc, field, "Scale", 0);
		append(doc, field, "Required", required);
		append(doc, field, "Editable", type != FieldType.esriFieldTypeOID);
		if (geometryDef != null)
			field.appendChild(geometryDef);
		append(doc, field, "AliasName", alias != null ? alias : name);
		append(doc, field, "ModelName", name);
		if (defaultValue != null)
			append(doc, field, "DefaultValue", defaultValue);
		if (domainName != null && !domainName.isEmpty()) {
			final Element domain = append(doc, field, "Domain", null);
			domain.setAttribute("xsi:type", "esri:Domain");
			append(doc, domain, "DomainName", domainName);
		}
		return field;
	}

	/** The standalone XML definition of a field, as ITable.addField takes it. */
	public static String createFieldDefinition(FieldMetadata field, Object defaultValue, boolean isNullable, boolean required) {
		final int length;
		switch (field.getType()) {
		case esriFieldTypeSmallInteger:
			length = 2;
			break;
		case esriFieldTypeString:
			length = 255;
			break;
		case esriFieldTypeDouble:
		case esriFieldTypeDate:
			length = 8;
			break;
		default:
			length = 4;
		}
		final Document doc = newDocument();
		doc.appendChild(createFieldDefinition(doc, "esri:", field.getName(), field.getAlias(), field.getType(), isNullable, defaultValue, length,
				null, field.getDomainName(), required));
		return serialize(doc);
	}

	protected static Element createIndexDefinition(Document doc, String fieldName, FieldType type, int length, boolean isUnique) {
		final Element index = doc.createElement("Index");
		index.setAttribute("xsi:type", "esri:Index");
		append(doc, index, "Name", "FDO_" + fieldName);
		append(doc, index, "IsUnique", isUnique);
		append(doc, index, "IsAscending", true);
		final Element fields = append(doc, index, "Fields", null);
		fields.setAttribute("xsi:type", "esri:Fields");
		final Element fieldArray = append(doc, fields, "FieldArray", null);
		fieldArray.setAttribute("xsi:type", "esri:ArrayOfField");
		fieldArray.appendChild(createFieldDefinition(doc, "", fieldName, null, type, false, null, length, null, null, true));
		return index;
	}

	/** EPSG codes give a WKID (4xxx geographic, others projected); anything else is unknown. */
	protected static Element createSpatialReference(Document doc, CoordSys cs) {
		final Element sr = doc.createElement("SpatialReference");
		final String code = cs != null ? String.valueOf(cs.getCode()) : "";
		if (cs != null && "EPSG".equalsIgnoreCase(String.valueOf(cs.getAuthority())) && code.matches("\\d+")) {
			sr.setAttribute("xsi:type", code.length() == 4 && code.startsWith("4") ? "esri:GeographicCoordinateSystem" : "esri:ProjectedCoordinateSystem");
			append(doc, sr, "WKID", code);
			append(doc, sr, "LatestWKID", code);
		} else {
			sr.setAttribute("xsi:type", "esri:UnknownCoordinateSystem");
		}
		append(doc, sr, "HighPrecision", true);
		return sr;
	}

	private static Document newDocument() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String serialize(Document doc) {
		try {
			final Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			final StringWriter out = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		try {
			final Document doc = newDocument();
			createDocument(doc);
			return serialize(doc);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot create the definition of " + path, e);
		}
	}
}
