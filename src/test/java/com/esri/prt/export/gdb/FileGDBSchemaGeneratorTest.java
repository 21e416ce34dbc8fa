/*
 * Checks two pieces of the file geodatabase schema code: that every feature strategy label maps
 * back to its constant while an unknown label gives null, and that a relationship class written
 * into a minimal workspace XML document appears with its name, cardinality and key field.
 */
package com.esri.prt.export.gdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.filegdb.util.RelationshipClassInfo;
import com.esri.prt.export.gdb.IFileGDBEncoderKeys.FeatureGranularity;
import com.esri.prt.export.gdb.IFileGDBEncoderKeys.FeatureStrategy;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class FileGDBSchemaGeneratorTest {

	@Test
	void labelsRoundTripAndUnknownLabelsGiveNull() {
		for (FeatureStrategy s : FeatureStrategy.values()) {
			// toString gives the label, and getFromLabel must invert it for every constant.
			assertEquals(s, FeatureStrategy.getFromLabel(s.toString()));
		}
		// This text is not a granularity label, so the lookup gives null instead of throwing.
		assertNull(FeatureGranularity.getFromLabel("Scene Setting"));
		assertEquals(FeatureGranularity.PER_LEAF_SHAPE, FeatureGranularity.getFromLabel(FeatureGranularity.PER_LEAF_SHAPE.toString()));
	}

	@Test
	void relationshipClassIsAppendedToTheWorkspaceDocument() throws Exception {
		// The smallest workspace with a WorkspaceDefinition element, so that the relationship
		// definition has somewhere to be appended; both namespace prefixes are declared so the
		// document parses.
		Document doc = FileGDBSchemaGenerator.getXMLDocument("<esri:Workspace xmlns:esri='e' xmlns:xsi='x'><WorkspaceDefinition/></esri:Workspace>".getBytes(StandardCharsets.UTF_8));
		RelationshipClassInfo rel = new RelationshipClassInfo("Owns", "\\Owners", "OBJECTID", "LotID", RelationshipClassInfo.Cardinality.ONE_TO_MANY);
		FileGDBSchemaGenerator.createRelationshipClassDefinition("\\Lots", rel, doc);
		StringWriter out = new StringWriter();
		FileGDBSchemaGenerator.writeXML(doc, out);
		String xml = out.toString();
		// The name, the ONE_TO_MANY cardinality in its esri form and the key field each have to
		// appear in the serialised XML.
		assertTrue(xml.contains("<Name>Owns</Name>"), xml);
		assertTrue(xml.contains("esriRelCardinalityOneToMany"), xml);
		assertTrue(xml.contains("<ObjectKeyName>LotID</ObjectKeyName>"), xml);
	}
}
