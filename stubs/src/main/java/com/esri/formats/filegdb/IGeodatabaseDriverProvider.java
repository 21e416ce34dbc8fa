// Stand-in for the host application, not product code.
package com.esri.formats.filegdb;

import com.esri.filegdbapi.Driver;

public interface IGeodatabaseDriverProvider {
	Driver DRIVER = new Driver();
}
