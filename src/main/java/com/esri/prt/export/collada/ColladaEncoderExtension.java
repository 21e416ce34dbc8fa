/*
 * Offers four Collada export presets, each made by createPreset from the template context and
 * named for a target application. Every preset gets its own EncoderOptions built from the
 * template's encoder info, with only the options that target needs, and then goes through
 * updateForValidate. The returned array keeps the order ArcGIS, 3ds Max, Google Earth, SketchUp.
 */
package com.esri.prt.export.collada;

import com.esri.prt.clients.ce.CEClient;
import com.esri.prt.clients.ce.EncoderOptions;
import com.esri.prt.export.FileBasedEncoderExtension;
import com.esri.prt.export.I18N;
import com.esri.prt.export.ICommonEncoderKeys;
import com.esri.prt.export.PRTModelExportContext;
import com.procedural.ceexport.AbstractExportContext;

public class
ColladaEncoderExtension extends FileBasedEncoderExtension implements ICommonEncoderKeys 
{
	public
	ColladaEncoderExtension() 
	{
	}
	
	@Override
	public AbstractExportContext[] 
			getPresets(AbstractExportContext template) 
	{
		// ArcGIS
		PRTModelExportContext arcgis = createPreset((PRTModelExportContext)template, I18N.ARCGIS_COMPATIBILITY.value());
		// A fresh options object per preset keeps one preset's settings from carrying into the
		// next; ArcGIS gets shape groups and one file per start shape.
		EncoderOptions o = new EncoderOptions(CEClient.getEncoderInfo(template.getExportID()));
		o.put("createShapeGroups", Boolean.valueOf(true));
		o.put("fileGranularity", "START_SHAPE");
		arcgis.updateForValidate(o);
		
		// Autodesk 3ds Max
		PRTModelExportContext m3d = createPreset((PRTModelExportContext)template, I18N.AUTODESK_3DS_MAX_COMPATIBILITY.value());
		o = new EncoderOptions(CEClient.getEncoderInfo(template.getExportID()));
		o.put("vertexIndexing", "SEPARATED");
		m3d.updateForValidate(o);
		
		// Google Earth
		PRTModelExportContext ge = createPreset((PRTModelExportContext)template, I18N.GOOGLE_EARTH_COMPATIBILITY.value());
		o = new EncoderOptions(CEClient.getEncoderInfo(template.getExportID()));
		// Google Earth and SketchUp set the same single option and differ only in their preset
		// names.
		o.put("triangulateMeshes", Boolean.TRUE);
		ge.updateForValidate(o);
		
		// SketchUp
		PRTModelExportContext su = createPreset((PRTModelExportContext)template, I18N.SKETCHUP_COMPATIBILITY.value());
		o = new EncoderOptions(CEClient.getEncoderInfo(template.getExportID()));
		o.put("triangulateMeshes", Boolean.TRUE);
		su.updateForValidate(o);
		
		return new AbstractExportContext[]{
				arcgis, m3d, ge, su
		};
	}
}
