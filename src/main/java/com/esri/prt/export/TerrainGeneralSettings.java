/*
 * Adds terrain options on top of the general geometry export settings: a terrain-layer mode that
 * defaults to all selected layers and a simplification switch that defaults to on, both exposed as
 * adaptable fields.
 */
package com.esri.prt.export;

import com.procedural.ceexport.ITerrainExportSupport;

import org.corebounce.caf.AdaptableField;

public class TerrainGeneralSettings extends GeometryGeneralSettings {
	@AdaptableField(name = "Terrain Layers", prefix = "090000000",
			tooltip = "Choose how terrain layers are exported.")
	public ITerrainExportSupport.ETerrainMode terrainMode= ITerrainExportSupport.ETerrainMode.TERRAIN_ALL_SELECTED;

	@AdaptableField(name = "Simplify Terrain Meshes", prefix = "090100000",
			tooltip = "Perform geometry simplification on terrains.")
	public boolean simplifyTerrain= true;

	/**
	 * Protected, so only subclasses supply the group and group order.
	 */
	protected TerrainGeneralSettings(String group, String groupOrder) {
		super(group, groupOrder);
	}
}
