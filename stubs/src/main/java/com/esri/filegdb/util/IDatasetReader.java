// Stand-in for the host application, not product code.
package com.esri.filegdb.util;

import java.util.Collection;

public interface IDatasetReader extends IDatasetInfo {
	Collection<RelationshipClassInfo> getRelationships();
}
