// Stand-in for the host application, not product code.
package org.corebounce.script;

import java.util.Map;

public interface IExtendingScriptType {
	Map<String, ScriptTypesRegistry.TypeInfo> getTypeInfos();

	boolean matchesScript(String currentScriptName, String pythonCacheExportScriptModuleName);
}
