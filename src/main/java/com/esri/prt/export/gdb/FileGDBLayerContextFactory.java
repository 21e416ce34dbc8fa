/*
 * Builds and holds the per-layer option columns of the FileGDB export table: export on/off,
 * feature class name, write strategy, geometry type and feature granularity. The constructor
 * creates one value array per option, sized to the export layer count, and fills it with defaults
 * from the current model. It then registers the columns in a fixed order that the Columns ordinals
 * rely on. Row index i means the same layer in exportLayers, layerIDs and every option array.
 * FileGDBLayerContext sends each edited cell to the matching array, while the getters and
 * FeatureClassOptions read the finished values back by that same index.
 */
package com.esri.prt.export.gdb;

import com.esri.filegdb.IShapeBuffer;
import com.esri.filegdb.util.DatasetReader;
import com.esri.formats.filegdb.DatabaseFactory;
import com.esri.formats.filegdb.FileGDBImportSession;
import com.esri.prt.clients.ce.EncoderOptionAnnotation;
import com.esri.prt.clients.ce.IAttributeObject;
import com.esri.prt.clients.ce.LayerEncoderOption;
import com.esri.prt.clients.ce.PRTAnnotations;
import com.esri.prt.export.AbstractLayerContextFactory;
import com.esri.prt.export.ILayerContext;
import com.esri.prt.export.PRTModelExportContext;
import com.procedural.ceexport.ExportSelection;
import com.procedural.cemodel.CEAttributeLayer;
import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.corebounce.util.ClassUtilities;

/**
 * This class handles the per-layer options for the FileGDB export dialog.
 * <p>
 * It adds five columns to the options table for controlling whether a layer is
 * exported, the feature class name (Name), the geometry strategy (add new,
 * replace, ...), the shape type (Polygon, Multipatch, ...) and the feature
 * granularity.
 */
public class FileGDBLayerContextFactory extends AbstractLayerContextFactory
	implements IFileGDBEncoderKeys {

	/**
	 * UUID strings of the export layers, one per row in exportLayers order; getOptions and
	 * isTerrainLayer read them.
	 */
	private List<String> layerIDs;

	private LayerEncoderOption fcEnabled;

	private LayerEncoderOption fcName;

	private LayerEncoderOption existingFeatures;

	private LayerEncoderOption featureShapeType;

	public FileGDBLayerContextFactory(
			LinkedHashMap<String, LayerEncoderOption> options,
			List<ILayerContext> layerContexts, List<PRTModelExportContext.ExportLayer> exportLayers) {
		super();
		setup(options, layerContexts, exportLayers);

		// Empty placeholders are needed because setDefaultValues uses List.set, which would throw
		// IndexOutOfBoundsException on an empty list.
		layerIDs = new ArrayList<String>(exportLayers.size());
		for (int i = 0; i < exportLayers.size(); ++i) {
			layerIDs.add("");
		}

		List listExport = new ArrayList();
		listExport.add(PRTAnnotations.createLabel("Export Layer"));
		fcEnabled = new LayerEncoderOption(
				"Export Layer",
				ClassUtilities.CLS_boolean,
				new EncoderOptionAnnotation("Export Layer", listExport),
				exportLayers.size());

		List listName = new ArrayList();
		listName.add(PRTAnnotations.createLabel("Layer Name"));
		fcName = new LayerEncoderOption("Layer Name",
				ClassUtilities.CLS_String,
				new EncoderOptionAnnotation("Layer Name", listName),
				exportLayers.size());

		List listStrategy = new ArrayList();
		listStrategy.add(FeatureStrategy.createRangeAnnotation());
		listStrategy.add(PRTAnnotations.createLabel("Write Strategy"));
		// Holds FeatureStrategy labels as strings; getFeatureStrategy turns them back with
		// getFromLabel.
		existingFeatures = new LayerEncoderOption(
				"featureClass",
				ClassUtilities.CLS_String,
				new EncoderOptionAnnotation("Write Strategy", listStrategy),
				exportLayers.size());

		List listFeatureType = new ArrayList();
		listFeatureType.add(FeatureShapeType.createRangeAnnotation());
		listFeatureType.add(PRTAnnotations.createLabel("Geometry Type (for Shapes)"));
		featureShapeType = new LayerEncoderOption(
				"shapeType",
				ClassUtilities.CLS_String,
				new EncoderOptionAnnotation("Geometry Type (for Shapes)", listFeatureType),
				exportLayers.size());

		// Runs only after all four options exist, since it writes a default into every row of each
		// of them and into the generic layerUID and featureGranularity options.
		setDefaultValues(options, exportLayers);

		// Add the columns
		addColumn(fcEnabled, DEFAULT_COLUMN_WIDTH);
		addColumn(fcName, DEFAULT_COLUMN_WIDTH);
		addColumn(existingFeatures, DEFAULT_COLUMN_WIDTH);
		addColumn(featureShapeType, DEFAULT_COLUMN_WIDTH);
		// add as last column because we use ordinal column number to access it
		addColumn(options.get("featureGranularity"), DEFAULT_COLUMN_WIDTH);
	}
	
	@Override
	protected ILayerContext createContext(CELayer layer, int layerIndex) {
		return new FileGDBLayerContext(layer, layerIndex);
	}

	/**
	 * Create a unique name for the feature class
	 * @param baseName base for the feature class name
	 * @param inUse names that are already in use; the returned name is added to it
	 * @return baseName, or baseName with a numeric suffix if baseName is already in use
	 */
	private String makeUnique(String baseName, Set<String> inUse) {
		// Tries numeric suffixes from 1 upward until one is free, e.g. base "Roads" with {"Roads",
		// "Roads_1"} in use gives "Roads_2". The loop ends because inUse is finite.
		String defaultName = baseName;
		if (inUse.contains(baseName)) {
			for (int i = 1; ; ++i) {
				defaultName = baseName + '_' + i;
				if (!inUse.contains(defaultName))
					break;
			}
		}
		inUse.add(defaultName);
		return defaultName;
	}
	
	private void setDefaultValues(
			LinkedHashMap<String, LayerEncoderOption> options,
			List<PRTModelExportContext.ExportLayer> exportLayers) {
		// Looked up once so the stored dataset reader of each layer's first object can be found in
		// this model.
		final CEModel model = CEModelProvider.getDefault().getCurrentModel();
		Set<String> usedNames = new HashSet<String>();
		int i = 0;
		for (final PRTModelExportContext.ExportLayer exportLayer : exportLayers) {
			final CELayer layer = exportLayer.layer;
			final String layerName = layer.getLabel();
			final UUID layerUID = layer.getUUID();
			final ExportSelection selection = exportLayer.selection;
			// if there are selected primitives we activate the layer
			// also activate terrain layers
			final boolean isTerrain = (layer instanceof CEAttributeLayer  && ((CEAttributeLayer) layer).isTerrainLayer());
			
			layerIDs.set(i, layerUID.toString());
			// A layer is enabled by default only if some of its primitives are selected or it is a
			// terrain layer.
			fcEnabled.setValue(i, !selection.isEmpty() || isTerrain);
			// Names are cleaned before the uniqueness check, so two labels that clean to the same
			// text still get distinct names.
			String proposedFCName = makeUnique(DatabaseFactory.getCleanFieldName(layerName), usedNames);
			fcName.setValue(i, proposedFCName);
			usedNames.add(proposedFCName);
			existingFeatures
					.setValue(i, FeatureStrategy.UPDATE.toString());

			// Defaults to MULTIPATCH and switches to POLYGON only when the layer's first object
			// has a stored dataset reader reporting polygon geometry. Other objects are not
			// examined.
			FeatureShapeType proposedShapeType = FeatureShapeType.MULTIPATCH;
			Collection layerObjects = layer.getLayerObjects();
			if (layerObjects.size()>0) {
				IAttributeObject first = (IAttributeObject) layerObjects.iterator().next();
				DatasetReader dsReader = FileGDBImportSession.getStoredDatasetReader(model, first);
				if (dsReader != null) {
					switch (dsReader.getGeometryType()) {
					case esriGeometryPolygon:
						proposedShapeType = FeatureShapeType.POLYGON;
						break;
					default:
						break;
					}
				}
			}
			featureShapeType.setValue(i, proposedShapeType.toString());

			// Fill in the generic per-layer options
			for (LayerEncoderOption le : options.values()) {
				String k = le.getKey();
				if (k.compareTo("layerUID") == 0) {
					le.setValue(i, layerIDs.get(i));
				} else if (k.compareTo("featureGranularity") == 0){
					le.setValue(i, FeatureGranularity.PER_SHAPE.toString());
				}
		    }

			// Keeps i in step with the exportLayers order, which all option arrays are indexed by.
			++i;
		}

	}
	
	public String getName(int i) {
		return (String) fcName.getValue(i);
	}

	public boolean isLayerEnabled(int i) {
		return (Boolean) fcEnabled.getValue(i);
	}

	public boolean isTerrainLayer(int i) {
		// Resolves the layer again by UUID string in the current model rather than keeping a
		// CELayer reference. Returns false when no model layer has that ID.
		String layerID = layerIDs.get(i);
		final CEModel model = CEModelProvider.getDefault().getCurrentModel();
		CELayer layer = null;
		for (CELayer modelLayer : (List<CELayer>) (List) model.getLayers()) {
			if (modelLayer.getUUIDString().equals(layerID)) {
				layer = modelLayer;
				break;
			}
		}

		if (layer != null)
			return ((layer instanceof CEAttributeLayer)
					&& ((CEAttributeLayer) layer).isTerrainLayer());
		return false;
	}

	public FeatureStrategy getFeatureStrategy(int i) {
		return FeatureStrategy.getFromLabel((String) existingFeatures.getValue(i));
	}

	public IShapeBuffer.ShapeTypeE getFeatureShapeType(int i) {
		// Converts the stored label to FeatureShapeType and then to the FileGDB shape buffer type.
		return FeatureShapeType.getFromLabel((String) featureShapeType.getValue(i)).getShapeType();
	}

	/**
	 * Ordinals match the addColumn order in the constructor (0 enabled … 4 granularity). The
	 * granularity column is only reachable through its ordinal, because no field holds it.
	 */
	private enum Columns {
		ENABLED, NAME, STRATEGY, FEATURETYPE, GRANULARITY
	}

	/**
	 * Snapshot of one layer's enabled flag, name and write strategy; shape type and granularity
	 * are not included.
	 */
	public static class FeatureClassOptions {
		public boolean enabled;
		public String name;
		public FeatureStrategy featureStrategy;
		
		/**
		 * Return the feature class options of all layers
		 * @param options the factory holding the per-layer options
		 * @return a map with the layer ID as key and the feature class options as value
		 */
		public static Map<String, FeatureClassOptions> getOptions(FileGDBLayerContextFactory options) {
			final Map<String, FeatureClassOptions> res = new HashMap<String, FeatureClassOptions>();
			int i = 0;
			// i follows the order of layerIDs, which is the row order of the option arrays.
			for (String layerUID : options.layerIDs) {
				FeatureClassOptions fc = new FeatureClassOptions();
				fc.enabled = options.isLayerEnabled(i);
				fc.name = options.getName(i);
				fc.featureStrategy = options.getFeatureStrategy(i);
				res.put(layerUID, fc);
				++i;
			}
			return res;
		}

	}
	
	/**
	 * Declared as an inner class so it can reach the factory's option fields and makeUnique.
	 */
	class FileGDBLayerContext extends DefaultLayerContext {

		public FileGDBLayerContext(CELayer layer, int i) {
			super(layer, i);
		}

		@Override
		public void setValue(LinkedHashMap<String, LayerEncoderOption> options, int columnIndex, Object value) {
			// Columns are told apart by comparing references against the factory's fields. The
			// granularity option has no field, so it is matched by column index instead.
			LayerEncoderOption option = getOption(columnIndex);
			if (fcEnabled == option) {
				fcEnabled.setValue(layerIndex, value);
			} else if (fcName == option) {
				// The edited row's own current name is left out, so re-entering it keeps it
				// unchanged. For example, with rows "A" and "B", setting row 0 to "A" keeps "A",
				// but setting row 1 to "A" gives "A_1".
				Set<String> namesInUse = new HashSet<String>();
				// copy out all other names in use
				String[] oldNames = (String[]) fcName.getValue();
				for (int i = 0; i< oldNames.length; ++i) {
					if (i == layerIndex) continue;
					namesInUse.add(oldNames[i]);
				}
				
				// clean name for use as FC name and find unique version
				String clean = DatabaseFactory.getCleanFieldName((String) value);
				String unique = makeUnique(clean, namesInUse);
				fcName.setValue(layerIndex, unique);
			} else if (existingFeatures == option) {
				// While this row's granularity is PER_LEAF_SHAPE, any strategy the user picks is
				// replaced by REPLACE.
				FeatureGranularity fg = FeatureGranularity.getFromLabel((String) getValue(options, Columns.GRANULARITY.ordinal()));
				if (fg == FeatureGranularity.PER_LEAF_SHAPE) {
					existingFeatures.setValue(layerIndex, FeatureStrategy.REPLACE.toString());
				} else {
					existingFeatures.setValue(layerIndex, value);
				}
			} else if (featureShapeType == option) {
				featureShapeType.setValue(layerIndex, value);
			} else if (columnIndex == Columns.GRANULARITY.ordinal()) {
				// Choosing PER_LEAF_SHAPE also forces the row's strategy to REPLACE. Other
				// granularities leave the strategy as it is, and the granularity value itself is
				// always stored through the base class.
				FeatureGranularity fg = FeatureGranularity.getFromLabel((String) value);
				if (fg == FeatureGranularity.PER_LEAF_SHAPE) {
					existingFeatures.setValue(layerIndex, FeatureStrategy.REPLACE.toString());
				}
				super.setValue(options, columnIndex, value);
			} else {
				// All other columns fall back to the default per-layer handling.
				super.setValue(options, columnIndex, value);
			}
		}
	}
}
