/*
 * Offers two DWG presets made from the template context, AutoCAD and TrueView, which differ only
 * in the flipV option: true for AutoCAD and false for TrueView.
 */
package com.esri.prt.export.dwg;

import com.esri.prt.clients.ce.CEClient;
import com.esri.prt.clients.ce.EncoderOptions;
import com.esri.prt.export.FileBasedEncoderExtension;
import com.esri.prt.export.I18N;
import com.esri.prt.export.PRTModelExportContext;
import com.procedural.ceexport.AbstractExportContext;

public class DWGEncoderExtension extends FileBasedEncoderExtension
{

	private static final String FLIP_V = "flipV";

	@Override
	public 
	AbstractExportContext[] getPresets(AbstractExportContext template) 
	{

		// AutoCAD
		PRTModelExportContext autocad = createPreset((PRTModelExportContext) template,
				I18N.AUTODESK_AUTOCAD_COMPATIBILITY.value());
		// Options are rebuilt from the template's encoder info for each preset, so each preset
		// carries only its own flipV value.
		EncoderOptions o = new EncoderOptions(CEClient.getEncoderInfo(template.getExportID()));
		o.put(FLIP_V, Boolean.TRUE);
		autocad.updateForValidate(o);

		// Trueview
		PRTModelExportContext trueview = createPreset((PRTModelExportContext) template,
				I18N.AUTODESK_TRUEVIEW_COMPATIBILITY.value());
		o = new EncoderOptions(CEClient.getEncoderInfo(template.getExportID()));
		o.put(FLIP_V, Boolean.FALSE);
		trueview.updateForValidate(o);

		return new AbstractExportContext[]
		{ autocad, trueview };
	}

}
