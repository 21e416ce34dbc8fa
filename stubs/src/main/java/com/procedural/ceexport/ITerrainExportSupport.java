// Stand-in for the host application, not product code.
package com.procedural.ceexport;

public interface ITerrainExportSupport {
	enum ETerrainMode {
		TERRAIN_NONE, TERRAIN_ALL_SELECTED, TERRAIN_ALL_VISIBLE, TERRAIN_ALL
	}

	ETerrainMode getTerrainMode();

	boolean doSimplifyTerrain();
}
