// Stand-in for the host application, not product code.
package com.esri.filegdb;

import java.util.List;

public interface IGeodatabase {
	enum DatasetType {
		TABLE("Table", "esriDTTable"), FEATURE_CLASS("Feature Class", "esriDTFeatureClass"), FEATURE_DATASET("Feature Dataset", "esriDTFeatureDataset");

		private final String label;
		private final String esriName;

		private DatasetType(String label, String esriName) {
			this.label = label;
			this.esriName = esriName;
		}

		public static DatasetType fromEsriName(String esriName) {
			for (DatasetType t : values())
				if (t.esriName.equals(esriName))
					return t;
			return null;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	String[] getDomains() throws GeodatabaseException;

	void createDomain(String domainXML) throws GeodatabaseException;

	List<String> getDatasetDefinitions() throws GeodatabaseException;

	void createFeatureDataset(String featureDatasetXML) throws GeodatabaseException;

	ITable createTable(String tableXML, String parentPath) throws GeodatabaseException;

	ITable openTable(String path) throws GeodatabaseException;

	void closeTable(ITable table) throws GeodatabaseException;

	void delete(String path, String datasetType) throws GeodatabaseException;
}
