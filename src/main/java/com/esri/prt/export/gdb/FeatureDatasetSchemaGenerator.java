/*
 * Builds the XML data-element description of a feature dataset. The document holds catalog path
 * and name derived from the path, fixed unversioned flags, a nil extent and a spatial reference
 * built from the given coordinate system. Alias and field metadata are passed to the base as null,
 * so only the path and coordinate system shape the output.
 */
package com.esri.prt.export.gdb;

import com.esri.filegdb.util.DatasetReader;
import com.esri.formats.filegdb.AbstractSchemaGenerator;
import com.procedural.coords.CoordSys;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Schema generator to create feature datasets
 */
public class FeatureDatasetSchemaGenerator extends AbstractSchemaGenerator {
	/**
	 * The xsi:type of the root element and the DatasetType text, kept as constants for subclasses
	 * in this package.
	 */
	protected static final String XML_TYPE_DE_FEATURE_DATASET = "esri:DEFeatureDataset";
	protected static final String XML_TYPE_DT_FEATURE_DATASET = "esriDTFeatureDataset";
	private CoordSys cs;

	/**
	 * Path and coordinate system are the only inputs; the dataset has no alias or fields.
	 */
	public FeatureDatasetSchemaGenerator(String path, CoordSys cs) {
		super(path, null, null);
		this.cs = cs;
	}

	@Override
	protected void createDocument(Document doc) throws DOMException, SAXException, IOException, ParserConfigurationException {
		Element rootChild = (Element) doc.appendChild(doc.createElement("esri:DataElement"));
		addNamespaceAttributes(rootChild);
		rootChild.setAttribute("xsi:type", XML_TYPE_DE_FEATURE_DATASET);

		rootChild.appendChild(doc.createElement("CatalogPath")).setTextContent(path);
		rootChild.appendChild(doc.createElement("Name")).setTextContent(DatasetReader.getName(path));
		rootChild.appendChild(doc.createElement("ChildrenExpanded")).setTextContent("false");
		rootChild.appendChild(doc.createElement("DatasetType")).setTextContent(XML_TYPE_DT_FEATURE_DATASET);
		rootChild.appendChild(doc.createElement("Versioned")).setTextContent("false");
		rootChild.appendChild(doc.createElement("CanVersion")).setTextContent("false");

		// No bounds are written; the extent is marked nil, as the feature class schema also does.
		Element extent = (Element) rootChild.appendChild(doc.createElement("Extent"));
		extent.setAttribute("xsi:nil", "true");

		rootChild.appendChild(createSpatialReference(doc, cs));
	}
}
