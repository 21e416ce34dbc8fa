// Stand-in for the host application, not product code.
package com.procedural.cga;

import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.cemodel.CEShape;

// A shape made from a layer for export (e.g. a terrain): a flat rectangle under all shapes of the open scene.
public class CETransientLayerSource extends CEShape {
	public CETransientLayerSource(CELayer layer, String name) {
		super(CEModelProvider.getDefault().getCurrentModel(), layer, name);
		double[] min = { Double.MAX_VALUE, Double.MAX_VALUE };
		double[] max = { -Double.MAX_VALUE, -Double.MAX_VALUE };
		CEModel model = getModel();
		if (model != null)
			for (CELayer l : model.getLayers())
				for (CEShape s : l.shapes)
					for (double[] p : s.footprint) {
						min[0] = Math.min(min[0], p[0]);
						min[1] = Math.min(min[1], p[2]);
						max[0] = Math.max(max[0], p[0]);
						max[1] = Math.max(max[1], p[2]);
					}
		if (min[0] <= max[0]) {
			footprint.add(new double[] { min[0], 0, max[1] });
			footprint.add(new double[] { max[0], 0, max[1] });
			footprint.add(new double[] { max[0], 0, min[1] });
			footprint.add(new double[] { min[0], 0, min[1] });
		}
	}

	public CELayer getLayerObject() {
		return layer;
	}
}
