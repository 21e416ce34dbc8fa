// Stand-in for the host application, not product code.
package com.esri.filegdb.util;

/** A relationship from a primary dataset (key field primaryKey) to a destination table (key field foreignKey). */
public class RelationshipClassInfo {
	public enum Cardinality {
		ONE_TO_ONE, ONE_TO_MANY, MANY_TO_MANY
	}

	private final String name;
	private final String destinationDatasetPath;
	private final String primaryKey;
	private final String foreignKey;
	private final Cardinality cardinality;

	public RelationshipClassInfo(String name, String destinationDatasetPath, String primaryKey, String foreignKey, Cardinality cardinality) {
		this.name = name;
		this.destinationDatasetPath = destinationDatasetPath;
		this.primaryKey = primaryKey;
		this.foreignKey = foreignKey;
		this.cardinality = cardinality;
	}

	public String getName() {
		return name;
	}

	public String getDestinationDatasetPath() {
		return destinationDatasetPath;
	}

	public String getPrimaryKey() {
		return primaryKey;
	}

	public String getForeignKey() {
		return foreignKey;
	}

	public Cardinality getCardinality() {
		return cardinality;
	}
}
