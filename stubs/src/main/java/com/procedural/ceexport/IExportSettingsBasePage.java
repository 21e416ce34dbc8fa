// Stand-in for the host application, not product code.
package com.procedural.ceexport;

public interface IExportSettingsBasePage {
	void setErrorMessage(String message);
}
