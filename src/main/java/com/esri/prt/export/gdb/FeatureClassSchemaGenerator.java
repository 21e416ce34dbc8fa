/*
 * Builds the XML data-element description of a feature class as a DOM document. The root carries
 * catalog metadata, a field array with exactly two fields (object ID, then geometry), one index on
 * the object-ID field, and shape and spatial-reference details. The geometry type and coordinate
 * system given to the constructor feed both the GeometryDef nested in the Shape field and the
 * top-level ShapeType and SpatialReference elements, so the two descriptions always agree.
 * createGeometryDefinition is static so a GeometryDef can also be built without a generator
 * instance.
 */
package com.esri.prt.export.gdb;

import com.esri.filegdb.IFieldInfo;
import com.esri.filegdb.IShapeBuffer.GeometryType;
import com.esri.filegdb.util.DatasetReader;
import com.esri.filegdb.util.FieldMetadata;
import com.esri.formats.filegdb.AbstractSchemaGenerator;
import com.procedural.coords.CoordSys;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Special table schema generator to create feature classes
 */
public class FeatureClassSchemaGenerator extends AbstractSchemaGenerator {
	/**
	 * Read twice in createDocument, for ShapeType and inside GeometryDef; toEsriName is called on
	 * it there, so it must not be null by then.
	 */
	private GeometryType geometryType;
	private CoordSys cs;

	/**
	 * Path, alias and field metadata go to the base generator; only the geometry type and
	 * coordinate system are kept here.
	 */
	public FeatureClassSchemaGenerator(String path, String alias, FieldMetadata metadata, GeometryType geometryType, CoordSys cs) {
		super(path, alias, metadata);
		this.geometryType = geometryType;
		this.cs = cs;
	}

	/**
	 * Children are appended in a fixed sequence, and that sequence is the element order in the
	 * resulting XML.
	 */
	@Override
	protected void createDocument(Document doc) throws DOMException, SAXException, IOException, ParserConfigurationException {

		Element rootChild = (Element) doc.appendChild(doc.createElement("esri:DataElement"));
		addNamespaceAttributes(rootChild);
		rootChild.setAttribute("xsi:type", "esri:DEFeatureClass");

		// Without an index field the name falls back to OBJECTID with no alias. The same name then
		// fills OIDFieldName, the OID field definition and the OID index, so all three match; e.g.
		// an index field named FID puts FID in all three places.
		String oidFieldName = indexField != null ? indexField.getName() : "OBJECTID";
		String oidAlias = indexField != null ? indexField.getAlias() : null;

		rootChild.appendChild(doc.createElement("CatalogPath")).setTextContent(path);
		rootChild.appendChild(doc.createElement("Name")).setTextContent(DatasetReader.getName(path));
		rootChild.appendChild(doc.createElement("ChildrenExpanded")).setTextContent("false");
		rootChild.appendChild(doc.createElement("DatasetType")).setTextContent("esriDTFeatureClass");
		rootChild.appendChild(doc.createElement("Versioned")).setTextContent("false");
		rootChild.appendChild(doc.createElement("CanVersion")).setTextContent("false");
		rootChild.appendChild(doc.createElement("ConfigurationKeyword"));
		rootChild.appendChild(doc.createElement("HasOID")).setTextContent("true");
		rootChild.appendChild(doc.createElement("OIDFieldName")).setTextContent(oidFieldName);

		Element rootFields = (Element) rootChild.appendChild(doc.createElement("Fields"));
		rootFields.setAttribute("xsi:type", "esri:Fields");

		Element rootFieldArray = (Element) rootFields.appendChild(doc.createElement("FieldArray"));
		rootFieldArray.setAttribute("xsi:type", "esri:ArrayOfField");
		// The OID field goes first and the geometry field second; this method adds no other fields
		// to the array.
		rootFieldArray.appendChild(createFieldDefinition(doc, "", oidFieldName, oidAlias, IFieldInfo.FieldType.esriFieldTypeOID, false, null, 4, null, null, true));

		Element geomDef = createGeometryDefinition(doc, geometryType, cs);
		// The field name Shape must stay identical to the ShapeFieldName text written further
		// down.
		rootFieldArray.appendChild(createFieldDefinition(doc, "", "Shape", null, IFieldInfo.FieldType.esriFieldTypeGeometry, false, null, 8, geomDef, null, true));

		Element rootIndexes = (Element) rootChild.appendChild(doc.createElement("Indexes"));
		rootIndexes.setAttribute("xsi:type", "esri:Indexes");

		Element rootIndexArray = (Element) rootIndexes.appendChild(doc.createElement("IndexArray"));
		rootIndexArray.setAttribute("xsi:type", "esri:ArrayOfIndex");
		// The only index written, and it is keyed on the same OID field name.
		rootIndexArray.appendChild(createIndexDefinition(doc, oidFieldName, IFieldInfo.FieldType.esriFieldTypeOID, 4, true));

		rootChild.appendChild(doc.createElement("CLSID")).setTextContent("{52353152-891A-11D0-BEC6-00805F7C4268}");
		rootChild.appendChild(doc.createElement("EXTCLSID"));

		Element rootLinkedTables = (Element) rootChild.appendChild(doc.createElement("RelationshipClassNames"));
		rootLinkedTables.setAttribute("xsi:type", "esri:Names");

		// If the alias is null, setTextContent leaves the element empty.
		rootChild.appendChild(doc.createElement("AliasName")).setTextContent(alias);
		rootChild.appendChild(doc.createElement("ModelName")).setTextContent(getName());
		rootChild.appendChild(doc.createElement("HasGlobalID")).setTextContent("false");
		rootChild.appendChild(doc.createElement("GlobalIDFieldName"));
		rootChild.appendChild(doc.createElement("RasterFieldName"));

		Element rootExtensionProperties = (Element) rootChild.appendChild(doc.createElement("ExtensionProperties"));
		rootExtensionProperties.setAttribute("xsi:type", "esri:PropertySet");

		Element rootPropertyArray = (Element) rootExtensionProperties.appendChild(doc.createElement("PropertyArray"));
		rootPropertyArray.setAttribute("xsi:type", "esri:ArrayOfPropertySetProperty");

		Element rootControllerMemberships = (Element) rootChild.appendChild(doc.createElement("ControllerMemberships"));
		rootControllerMemberships.setAttribute("xsi:type", "esri:ArrayOfControllerMembership");

		rootChild.appendChild(doc.createElement("FeatureType")).setTextContent("esriFTSimple");

		Element shapeType = (Element) rootChild.appendChild(doc.createElement("ShapeType"));
		// Uses the same toEsriName value as the GeometryType inside GeometryDef, so both
		// descriptions name one geometry.
		shapeType.setTextContent(geometryType.toEsriName());
		rootChild.appendChild(doc.createElement("ShapeFieldName")).setTextContent("Shape");
		rootChild.appendChild(doc.createElement("HasM")).setTextContent("false");
		// HasZ true and HasM false repeat the flags written in createGeometryDefinition; change
		// both places together.
		rootChild.appendChild(doc.createElement("HasZ")).setTextContent("true");
		rootChild.appendChild(doc.createElement("HasSpatialIndex")).setTextContent("true");
		rootChild.appendChild(doc.createElement("AreaFieldName"));
		rootChild.appendChild(doc.createElement("LengthFieldName"));

		Element extent = (Element) rootChild.appendChild(doc.createElement("Extent"));
		// No bounds are written; the extent is marked nil instead.
		extent.setAttribute("xsi:nil", "true");

		// A second SpatialReference element is built from the same coordinate system, separate
		// from the one nested in GeometryDef.
		rootChild.appendChild(createSpatialReference(doc, cs));
	}

	/**
	 * Returns a detached GeometryDef element; the caller must append it, as createDocument does by
	 * passing it into the Shape field definition.
	 */
	static Element createGeometryDefinition(final Document doc, final GeometryType geometryType, final CoordSys cs) {
		Element geomDef = doc.createElement("GeometryDef");
		geomDef.setAttribute("xsi:type", "esri:GeometryDef");

		geomDef.appendChild(doc.createElement("AvgNumPoints")).setTextContent("0");
		geomDef.appendChild(doc.createElement("GeometryType")).setTextContent(geometryType.toEsriName());
		geomDef.appendChild(doc.createElement("HasM")).setTextContent("false");
		geomDef.appendChild(doc.createElement("HasZ")).setTextContent("true");
		geomDef.appendChild(createSpatialReference(doc, cs));
		geomDef.appendChild(doc.createElement("GridSize0")).setTextContent("0");

		return geomDef;
	}
}
