/*
 * Fills a DOM document with the schema of a file geodatabase table: a root esri:DataElement of
 * type esri:DETable with the catalog path, name, fixed dataset flags, one object-ID field, one
 * index on that field and several empty placeholder elements. The superclass supplies path,
 * indexField and the helpers createFieldDefinition, createIndexDefinition and
 * addNamespaceAttributes. createDocument only appends children, so the element order in the XML
 * follows the order of the calls. The OID field name comes from the given index field when there
 * is one, otherwise OBJECTID is used.
 */
package com.esri.prt.export.gdb;

import com.esri.filegdb.IFieldInfo;
import com.esri.filegdb.util.DatasetReader;
import com.esri.filegdb.util.FieldMetadata;
import com.esri.formats.filegdb.AbstractSchemaGenerator;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class TableSchemaGenerator extends AbstractSchemaGenerator {
	
	/**
	 * indexField may be null; the schema then falls back to an OBJECTID field with no alias.
	 */
	public TableSchemaGenerator(final String path, final String alias, final FieldMetadata indexField) {
		super(path, alias, indexField);
	}
	
	@Override
	protected void createDocument(final Document xml) throws DOMException, SAXException, IOException, ParserConfigurationException {
		// The cast is needed because appendChild returns a Node; the namespace attributes are
		// added to this root before any element gets an xsi:type attribute.
		final Element dataElement = (Element)xml.appendChild(xml.createElement("esri:DataElement"));
		addNamespaceAttributes(dataElement);
		dataElement.setAttribute("xsi:type", "esri:DETable");
		dataElement.appendChild(xml.createElement("CatalogPath")).setTextContent(path);
		// Name holds the name that DatasetReader derives from the path, while CatalogPath above
		// holds the path unchanged.
		dataElement.appendChild(xml.createElement("Name")).setTextContent(DatasetReader.getName(path));
		dataElement.appendChild(xml.createElement("ChildrenExpanded")).setTextContent("false");
		dataElement.appendChild(xml.createElement("DatasetType")).setTextContent("esriDTTable");
		dataElement.appendChild(xml.createElement("Versioned")).setTextContent("false");
		dataElement.appendChild(xml.createElement("CanVersion")).setTextContent("false");
		// ConfigurationKeyword is written as an empty element rather than left out.
		dataElement.appendChild(xml.createElement("ConfigurationKeyword"));
		dataElement.appendChild(xml.createElement("HasOID")).setTextContent("true");
		// Example: an index field named ID gives ID here, in the field array and in the index, and
		// a null index field gives OBJECTID.
		final String oidFieldName = (indexField != null) ? indexField.getName() : "OBJECTID";
		dataElement.appendChild(xml.createElement("OIDFieldName")).setTextContent(oidFieldName);
		
		// fields
		final Element fields = (Element)dataElement.appendChild(xml.createElement("Fields"));
		fields.setAttribute("xsi:type", "esri:Fields");
		
		// field array
		// Without an index field, the single OID field is named OBJECTID and has no alias.
		final String oidAlias = (indexField != null) ? indexField.getAlias() : null;
		
		// The table defines exactly one field, of OID type. OIDFieldName above and the index below
		// refer to it by the same oidFieldName, so all three keep matching names.
		final Element fieldArray = (Element)fields.appendChild(xml.createElement("FieldArray"));
		fieldArray.setAttribute("xsi:type", "esri:ArrayOfField");
		fieldArray.appendChild(createFieldDefinition(xml, "", oidFieldName, oidAlias, IFieldInfo.FieldType.esriFieldTypeOID, false, null, 4, null, null, true));

		// indexes
		final Element indexes = (Element)dataElement.appendChild(xml.createElement("Indexes"));
		indexes.setAttribute("xsi:type", "esri:Indexes");
		
		final Element indexArray = (Element)indexes.appendChild(xml.createElement("IndexArray"));
		indexArray.setAttribute("xsi:type", "esri:ArrayOfIndex");
		// The index repeats the name, type and trailing arguments of the field definition above,
		// so changing one of the two calls without the other lets the index and the field
		// disagree.
		indexArray.appendChild(createIndexDefinition(xml, oidFieldName, IFieldInfo.FieldType.esriFieldTypeOID, 4, true));
		
		dataElement.appendChild(xml.createElement("CLSID")).setTextContent("{7A566981-C114-11D2-8A28-006097AFF44E}");
		dataElement.appendChild(xml.createElement("EXTCLSID"));
		((Element)dataElement.appendChild(xml.createElement("RelationshipClassNames"))).setAttribute("xsi:type", "esri:Names");
		dataElement.appendChild(xml.createElement("AliasName")).setTextContent(getName());
		dataElement.appendChild(xml.createElement("ModelName"));
		dataElement.appendChild(xml.createElement("HasGlobalID")).setTextContent("false");
		dataElement.appendChild(xml.createElement("GlobalIDFieldName"));
		dataElement.appendChild(xml.createElement("RasterFieldName"));
		// ExtensionProperties and ControllerMemberships get an xsi:type but no entries, so each
		// appears as an empty typed container.
		final Element extensionProperties = (Element)dataElement.appendChild(xml.createElement("ExtensionProperties"));
		extensionProperties.setAttribute("xsi:type", "esri:PropertySet");
		final Element propertyArray = (Element)extensionProperties.appendChild(xml.createElement("PropertyArray"));
		propertyArray.setAttribute("xsi:type", "esri:ArrayOfPropertySetProperty");
		final Element controllerMemberships = (Element)dataElement.appendChild(xml.createElement("ControllerMemberships"));
		controllerMemberships.setAttribute("xsi:type", "esri:ArrayOfControllerMembership");
	}
}
