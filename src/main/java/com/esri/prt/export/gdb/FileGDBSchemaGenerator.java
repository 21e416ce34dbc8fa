package com.esri.prt.export.gdb;

import com.esri.filegdb.util.DatasetReader;
import com.esri.filegdb.util.RelationshipClassInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Relationship classes cannot be created through the geodatabase API, so they are written into an
 * ArcGIS workspace XML document next to the geodatabase, from which ArcGIS can import them.
 */
public class FileGDBSchemaGenerator {

	private static final String DATASET_DEFINITIONS = "DatasetDefinitions";
	private static final String WORKSPACE_DEFINITION = "WorkspaceDefinition";

	/**
	 * Parses an XML document; the encoding is taken from the XML declaration.
	 */
	public static Document getXMLDocument(final byte[] xml) throws IOException {
		try {
			// The factory default is not namespace-aware, so the tag-name lookups match names
			// exactly as written, prefixes included.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException("Invalid XML document", e);
		}
	}

	/**
	 * Appends the definition of a relationship class from the primary dataset to the destination
	 * table of relInfo to the dataset definitions of the workspace document. The relationship class
	 * goes into the parent (feature dataset) of the primary dataset. Nothing is added if there is no
	 * document.
	 */
	public static void createRelationshipClassDefinition(final String primaryDatasetPath, final RelationshipClassInfo relInfo, final Document doc) {
		// A null document turns the call into a no-op, so callers need not check it.
		if (doc == null) {
			return;
		}

		// The template normally holds an empty DatasetDefinitions element; it is created if missing.
		Element definitions = firstElement(doc, DATASET_DEFINITIONS);
		if (definitions == null) {
			Element workspaceDefinition = firstElement(doc, WORKSPACE_DEFINITION);
			if (workspaceDefinition == null) {
				// Created under the document element only when the template has no
				// WorkspaceDefinition anywhere.
				workspaceDefinition = (Element) doc.getDocumentElement().appendChild(doc.createElement(WORKSPACE_DEFINITION));
				workspaceDefinition.setAttribute("xsi:type", "esri:WorkspaceDefinition");
			}
			definitions = (Element) workspaceDefinition.appendChild(doc.createElement(DATASET_DEFINITIONS));
			definitions.setAttribute("xsi:type", "esri:ArrayOfDataElement");
		}

		final String originName = DatasetReader.getName(primaryDatasetPath);
		final String destinationName = DatasetReader.getName(relInfo.getDestinationDatasetPath());

		final Element dataElement = appendElement(doc, definitions, "DataElement", null);
		dataElement.setAttribute("xsi:type", "esri:DERelationshipClass");
		// The class is placed beside the primary dataset, in the primary dataset's parent path,
		// under the relationship's name.
		appendElement(doc, dataElement, "CatalogPath", DatasetReader.createPath(new String[] { DatasetReader.getParentPath(primaryDatasetPath), relInfo.getName() }));
		appendElement(doc, dataElement, "Name", relInfo.getName());
		appendElement(doc, dataElement, "ChildrenExpanded", "false");
		appendElement(doc, dataElement, "DatasetType", "esriDTRelationshipClass");
		appendElement(doc, dataElement, "Versioned", "false");
		appendElement(doc, dataElement, "CanVersion", "false");
		// A null text leaves the element empty instead of omitting it.
		appendElement(doc, dataElement, "ConfigurationKeyword", null);
		appendElement(doc, dataElement, "Cardinality", getEsriCardinality(relInfo.getCardinality()));
		appendElement(doc, dataElement, "Notification", "esriRelNotificationNone");
		appendElement(doc, dataElement, "IsComposite", "false");

		final Element originClassNames = appendElement(doc, dataElement, "OriginClassNames", null);
		originClassNames.setAttribute("xsi:type", "esri:Names");
		appendElement(doc, originClassNames, "Name", originName);
		final Element destinationClassNames = appendElement(doc, dataElement, "DestinationClassNames", null);
		destinationClassNames.setAttribute("xsi:type", "esri:Names");
		appendElement(doc, destinationClassNames, "Name", destinationName);

		appendElement(doc, dataElement, "KeyType", "esriRelKeyTypeSingle");
		appendElement(doc, dataElement, "ClassKey", "esriRelClassKeyUndefined");
		// The forward label names the destination and the backward label names the origin.
		appendElement(doc, dataElement, "ForwardPathLabel", destinationName);
		appendElement(doc, dataElement, "BackwardPathLabel", originName);
		appendElement(doc, dataElement, "IsReflexive", "false");

		// The primary key is a field of the origin, the foreign key the field of the destination
		// that holds the primary key's value.
		final Element originClassKeys = appendElement(doc, dataElement, "OriginClassKeys", null);
		originClassKeys.setAttribute("xsi:type", "esri:ArrayOfRelationshipClassKey");
		// Both keys go under OriginClassKeys and are told apart only by their role. No
		// DestinationClassKeys element is written.
		appendClassKey(doc, originClassKeys, relInfo.getPrimaryKey(), "esriRelKeyRoleOriginPrimary");
		appendClassKey(doc, originClassKeys, relInfo.getForeignKey(), "esriRelKeyRoleOriginForeign");

		// Written as an empty array; no rules are added.
		final Element rules = appendElement(doc, dataElement, "RelationshipRules", null);
		rules.setAttribute("xsi:type", "esri:ArrayOfRelationshipRule");
		appendElement(doc, dataElement, "IsAttachmentRelationship", "false");
		appendElement(doc, dataElement, "ChangeTracked", "false");
		appendElement(doc, dataElement, "ReplicaTracked", "false");
	}

	/**
	 * Writes the document as indented XML with an XML declaration; the writer is not closed.
	 */
	public static void writeXML(final Document doc, final Writer writer) throws TransformerException {
		final Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		// This sets only the encoding named in the declaration. The Writer decides the actual
		// bytes, so it must encode UTF-8 for the two to agree.
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.transform(new DOMSource(doc), new StreamResult(writer));
	}

	/**
	 * Every value other than the two one-to-x cases maps to many-to-many. A null cardinality
	 * throws, because a switch on a null enum does.
	 */
	private static String getEsriCardinality(final RelationshipClassInfo.Cardinality cardinality) {
		switch (cardinality) {
		case ONE_TO_ONE:
			return "esriRelCardinalityOneToOne";
		case ONE_TO_MANY:
			return "esriRelCardinalityOneToMany";
		default:
			return "esriRelCardinalityManyToMany";
		}
	}

	private static void appendClassKey(final Document doc, final Element parent, final String fieldName, final String role) {
		final Element key = appendElement(doc, parent, "RelationshipClassKey", null);
		key.setAttribute("xsi:type", "esri:RelationshipClassKey");
		appendElement(doc, key, "ObjectKeyName", fieldName);
		appendElement(doc, key, "ClassKeyName", null);
		appendElement(doc, key, "KeyRole", role);
	}

	private static Element appendElement(final Document doc, final Element parent, final String name, final String text) {
		final Element element = (Element) parent.appendChild(doc.createElement(name));
		if (text != null) {
			element.setTextContent(text);
		}
		return element;
	}

	/**
	 * The first match in document order at any depth, or null if there is none.
	 */
	private static Element firstElement(final Document doc, final String name) {
		final NodeList nodes = doc.getElementsByTagName(name);
		return nodes.getLength() > 0 ? (Element) nodes.item(0) : null;
	}
}
