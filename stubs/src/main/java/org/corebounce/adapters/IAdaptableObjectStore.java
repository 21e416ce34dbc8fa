// Stand-in for the host application, not product code.
package org.corebounce.adapters;

import java.util.Map;

public interface IAdaptableObjectStore {
	// mutable: "<class name>:<name>" to the stored field values (field id to value)
	Map<String, Map<String, Object>> getStoredObjects();
}
