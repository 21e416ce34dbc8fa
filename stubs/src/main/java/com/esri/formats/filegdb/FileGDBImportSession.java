// Stand-in for the host application, not product code.
package com.esri.formats.filegdb;

import com.esri.filegdb.util.DatasetReader;
import com.esri.filegdb.util.Domain;
import com.esri.filegdb.util.RelationshipClassInfo;
import com.esri.prt.clients.ce.IAttributeObject;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEObjectAttributeMap;

import java.util.HashMap;
import java.util.Map;

/**
 * What the scene remembers of geodatabase imports. The stand-in scene has no imported shapes, so
 * nothing is stored: lookups find nothing. A dataset ID is "sessionID|datasetPath".
 */
public class FileGDBImportSession {
	private static final char ID_SEPARATOR = '|';

	public static String getDatasetID(CEObjectAttributeMap attributeMap, IAttributeObject object) {
		return null;
	}

	public static String getDatasetPath(String datasetID) {
		final int i = datasetID.indexOf(ID_SEPARATOR);
		return i >= 0 ? datasetID.substring(i + 1) : null;
	}

	public static String getSessionID(String datasetID) {
		final int i = datasetID.indexOf(ID_SEPARATOR);
		return i >= 0 ? datasetID.substring(0, i) : datasetID;
	}

	public static DatasetReader getStoredDatasetReader(CEModel model, IAttributeObject object) {
		return null;
	}

	public static DatasetReader getStoredDatasetReader(CEModel model, IAttributeObject object, String datasetPath) {
		return null;
	}

	public static Map<String, String> getDomainXML(CEModel model, String sessionID) {
		return null;
	}

	public static Map<String, Domain> getFGDBSessionDomains(CEModel model) {
		return new HashMap<>();
	}

	public static RelationshipClassInfo getRelationship(CEModel model, String datasetPath, String relationshipName) {
		return null;
	}
}
