// Stand-in for the host application, not product code.
package com.esri.formats.filegdb;

import com.esri.filegdb.IFieldInfo.FieldType;
import com.esri.filegdb.IShapeBuffer.ShapeTypeE;
import com.esri.filegdb.util.AbstractDatasetInfo;
import com.esri.filegdb.util.DatasetReader;
import com.esri.filegdb.util.Domain;
import com.esri.filegdb.util.FeatureClassReader;
import com.esri.filegdb.util.FieldMetadata;
import com.esri.filegdb.util.RelationshipClassInfo;
import com.esri.prt.clients.ce.IAttributeObject;
import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEObjectAttributeMap;
import com.procedural.cemodel.CEShape;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * What the scene remembers of geodatabase imports, read from its scene lines (see read). A dataset
 * ID is "sessionID|datasetPath"; a shape's dataset is the one its layer was imported from.
 */
public class FileGDBImportSession {
	private static final char ID_SEPARATOR = '|';
	private static final Map<CEModel, Imports> IMPORTS = new WeakHashMap<>();

	private static class Imports {
		String session;
		final Map<String, Map<String, String>> domains = new LinkedHashMap<>();
		final Map<String, DatasetReader> datasets = new HashMap<>();
		final Map<CELayer, String> layers = new HashMap<>();
		final List<Object[]> relationships = new ArrayList<>();
	}

	/**
	 * "import SESSION" starts an import session (the geodatabase read); "domain NAME CODE=LABEL ..."
	 * adds a coded-value domain (string codes) to it; "dataset PATH SHAPETYPE [FIELD:TYPE[:DOMAIN] ...]"
	 * says the layer's shapes come from that feature class of it (TYPE: String, Double, SmallInteger,
	 * Integer); "relationship NAME DESTINATION PRIMARY_KEY FOREIGN_KEY ONE_TO_ONE|ONE_TO_MANY" adds a
	 * relationship class from the layer's dataset.
	 */
	public static void read(CEModel model, CELayer layer, String[] w) {
		Imports imports = IMPORTS.computeIfAbsent(model, m -> new Imports());
		if (w[0].equals("import")) {
			imports.domains.put(imports.session = w[1], new LinkedHashMap<>());
			return;
		}
		if (imports.session == null)
			throw new IllegalArgumentException("no import line before " + w[0]);
		if (w[0].equals("domain")) {
			StringBuilder xml = new StringBuilder("<esri:CodedValueDomain xmlns:esri='http://www.esri.com/schemas/ArcGIS/10.1'"
					+ " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xs='http://www.w3.org/2001/XMLSchema' xsi:type='esri:CodedValueDomain'>");
			xml.append("<DomainName>").append(w[1]).append("</DomainName><FieldType>esriFieldTypeString</FieldType>");
			xml.append("<MergePolicy>esriMPTDefaultValue</MergePolicy><SplitPolicy>esriSPTDefaultValue</SplitPolicy><CodedValues xsi:type='esri:ArrayOfCodedValue'>");
			for (int i = 2; i < w.length; i++) {
				String[] cv = w[i].split("=", 2);
				xml.append("<CodedValue xsi:type='esri:CodedValue'><Name>").append(cv[1]).append("</Name><Code xsi:type='xs:string'>").append(cv[0]).append("</Code></CodedValue>");
			}
			imports.domains.get(imports.session).put(w[1], xml.append("</CodedValues></esri:CodedValueDomain>").toString());
			return;
		}
		String path = AbstractDatasetInfo.createPath(new String[] { w[w[0].equals("dataset") ? 1 : 2] });
		if (w[0].equals("dataset")) {
			Map<String, FieldMetadata> fields = new LinkedHashMap<>();
			for (int i = 3; i < w.length; i++) {
				String[] f = w[i].split(":");
				fields.put(f[0], new FieldMetadata(f[0], f[0], FieldType.valueOf("esriFieldType" + f[1]), f.length > 2 ? f[2] : null));
			}
			imports.datasets.put(imports.session + ID_SEPARATOR + path, new FeatureClassReader(path, null, fields, ShapeTypeE.valueOf(w[2]), model.getSceneCS()));
			imports.layers.put(layer, imports.session + ID_SEPARATOR + path);
		} else if (w[0].equals("relationship")) {
			RelationshipClassInfo.Cardinality cardinality = RelationshipClassInfo.Cardinality.valueOf(w[5]);
			imports.relationships.add(new Object[] { getDatasetPath(imports.layers.get(layer)), new RelationshipClassInfo(w[1], path, w[3], w[4], cardinality) });
		} else
			throw new IllegalArgumentException("unknown import item " + w[0]);
	}

	private static Imports imports(CEModel model) {
		return IMPORTS.getOrDefault(model, new Imports());
	}

	public static String getDatasetID(CEObjectAttributeMap attributeMap, IAttributeObject object) {
		return object instanceof CEShape ? imports(((CEShape) object).model).layers.get(((CEShape) object).layer) : null;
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
		String id = getDatasetID(model.getAttributeMap(), object);
		return id == null ? null : imports(model).datasets.get(id);
	}

	/** The dataset at datasetPath in the session the object was imported with. */
	public static DatasetReader getStoredDatasetReader(CEModel model, IAttributeObject object, String datasetPath) {
		String id = getDatasetID(model.getAttributeMap(), object);
		return id == null ? null : imports(model).datasets.get(getSessionID(id) + ID_SEPARATOR + datasetPath);
	}

	public static Map<String, String> getDomainXML(CEModel model, String sessionID) {
		return imports(model).domains.get(sessionID);
	}

	/** The domains of all import sessions of the scene. */
	public static Map<String, Domain> getFGDBSessionDomains(CEModel model) {
		Map<String, Domain> result = new HashMap<>();
		for (Map<String, String> domains : imports(model).domains.values())
			for (Map.Entry<String, String> e : domains.entrySet())
				try {
					result.put(e.getKey(), new Domain(e.getValue()));
				} catch (Exception ex) {
					throw new IllegalStateException(ex);
				}
		return result;
	}

	/** The relationship class from datasetPath whose destination is the dataset relationshipName. */
	public static RelationshipClassInfo getRelationship(CEModel model, String datasetPath, String relationshipName) {
		for (Object[] r : imports(model).relationships) {
			RelationshipClassInfo info = (RelationshipClassInfo) r[1];
			if (datasetPath.equalsIgnoreCase((String) r[0]) && info.getDestinationDatasetPath().equalsIgnoreCase(relationshipName))
				return info;
		}
		return null;
	}
}
