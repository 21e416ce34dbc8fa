package com.esri.prt.export;

import com.esri.lang.cga.ast.Annotation;
import com.esri.lang.cga.ast.ISimpleAnnotated;
import com.esri.prt.clients.ce.CEClient;
import com.esri.prt.clients.ce.CEClientException;
import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.EncoderInfo;
import com.esri.prt.clients.ce.EncoderOption;
import com.esri.prt.clients.ce.EncoderOptionAnnotation;
import com.esri.prt.clients.ce.EncoderOptions;
import com.esri.prt.clients.ce.EncoderOptionsList;
import com.esri.prt.clients.ce.GenerateJob;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IExportUIContributor;
import com.esri.prt.clients.ce.IPRTDelegate;
import com.esri.prt.clients.ce.LayerEncoderOption;
import com.procedural.ceexport.AbstractExportContext;
import com.procedural.ceexport.ExportResult;
import com.procedural.ceexport.ExportSelection;
import com.procedural.ceexport.IExportable;
import com.procedural.ceexport.ITerrainExportSupport;
import com.procedural.cemodel.CEAttributeLayer;
import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.cemodel.environment.CEDebugLayer;
import com.procedural.cemodel.environment.CELightLayer;
import com.procedural.cemodel.environment.CEPanoramaLayer;
import com.procedural.cga.CEModelGenerateContext;
import com.procedural.cga.CGAUtilities;
import com.procedural.cga.OcclusionHandles;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.corebounce.adapters.AdaptableHelper;
import org.corebounce.adapters.BooleanAdapter;
import org.corebounce.adapters.DoubleAdapter;
import org.corebounce.adapters.DoubleArrayAdapter;
import org.corebounce.adapters.IStorableAdaptableObject;
import org.corebounce.adapters.IntegerAdapter;
import org.corebounce.adapters.StringAdapter;
import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.FieldInfo;
import org.corebounce.caf.Flags;
import org.corebounce.caf.I18Ncaf;
import org.corebounce.caf.MutableFieldInfo;
import org.corebounce.script.ScriptArgument;
import org.corebounce.script.ScriptMethod;
import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.ui.GuardedRunnable;
import org.corebounce.util.ClassUtilities;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.widgets.Widget;

public class PRTModelExportContext extends AbstractExportContext {

	static final private boolean DBG = false;

	// Enforced annotations
	//
	static public final String[] REQUIRED_ANNOTATIONS = new String[] { "@Label", Annotation.Enum.ORDER.label };
	static public final String[] FORBIDDEN_ANNOTATIONS = new String[] { "@PerLayer" };

	static public final String LAYER_OPTIONS_USER_DATA_KEY = "__layers__";

	/**
	 * The encoder options
	 */
	private EncoderOptions encOptions;

	/**
	 * The CityEngine exporter
	 */
	protected AbstractEncoderExtension encExt;

	private Map<String, MutableFieldInfo> key2field;

	private Map<String, Object> userData;

	private List<ExportLayer> layerList;

	private LinkedHashMap<String, LayerEncoderOption> layerOptions;

	private List<ILayerContext> layerContexts;

	private List<ILayerContext> filteredLayerContexts;

	private Map<String, List<Object>> layerOptionData;

	private Map<String, List<Object>> defaultLayerOptionData;

	private ILayerContextFactory layerContextFactory;

	private PRTModelExportContext defaultSettings;

	/**
	 * There are some adapters which values don't match the values we show to the
	 * user (for example ENUM + Translation). Their corresponding english values
	 * are registered here, so the adapters can store the english value, and not
	 * the shown value.
	 */
	private Map<AbstractAdapter<?>, Map<String, String>> adaptersLocalToEnglish = new IdentityHashMap<AbstractAdapter<?>, Map<String, String>>();

	public PRTModelExportContext() {
		super(null, new ScriptModelExportContext());

		key2field = new LinkedHashMap<String, MutableFieldInfo>();
		userData = new LinkedHashMap<String, Object>();
		layerContexts = new ArrayList<ILayerContext>();
		filteredLayerContexts = new ArrayList<ILayerContext>();
	}

	/**
	 * @see AbstractExportContext#patchExportID(String) <br>
	 *      Do not call this method from implementations.
	 */
	@Override
	public void patchExportID(String exportID) {
		// The Exporter must be known at this point
		EncoderInfo encoderInfo = CEClient.getEncoderInfo(exportID);

		// When the export ID is unknown, encOptions and the superclass ID both stay unchanged.
		if (encoderInfo == null)
			// We may not know which extension to ask
			return;

		// Otherwise create the encoderOptions with the encoderInfo
		encOptions = new EncoderOptions(encoderInfo);
		try {
			CEClient.validate(encOptions);
		} catch (CEClientException e) {
			// A validation failure is only logged; the unvalidated options are kept and the ID is
			// still set.
			LOG.warning(e);
		}

		super.patchExportID(exportID);
	}

	protected AdaptableHelper createForClone(AdaptableHelper src) throws InstantiationException, IllegalAccessException {
		PRTModelExportContext result = getClass().newInstance();
		result.patchExportID(((PRTModelExportContext) src).ID);
		return result;
	}

	@Override
	public void createFields() {
		super.createFields();

		try {
			// Instantiate the configured extension
			encExt = FileBasedEncoderExtension.getExtensionFor(ID);

			createAdapters(/* model */this, /* contributor */encExt, /* keys */null, /* required */
					REQUIRED_ANNOTATIONS, FORBIDDEN_ANNOTATIONS);

			// Adapters are created from the defaults before the extension initializes, and
			// initialize may replace encOptions. The adapters read encOptions when they are used,
			// so they follow the replacement.
			setDefaults();
			if (null != encExt) {
				CEModel model = CEModelProvider.getDefault().getCurrentModel();
				encOptions = encExt.initialize(model, encOptions);

				encExt.addOptions(this);
			}

			createGroups(this);
		} catch (Throwable t) {
			LOG.severeNoDialog(t);
		}

	}

	@Override
	protected void createGroups(AbstractExportContext context) {
		super.createGroups(context);

		if (null == groups) {
			return;
		}

		boolean isOpen = true;
		// Only the first shelf is opened, in sortedGroups order.
		for (Map.Entry<String, String> entry : sortedGroups.entrySet()) {
			Flags flags = new Flags(isOpen ? Flags.Style.PSHELF_OPEN : Flags.Style.PSHELF);
			flags.set(Flags.Flag.LABEL, entry.getValue());

			add(groups.get(entry.getValue()), context, entry.getKey(), flags);

			// Only open the first shelf.
			isOpen = false;
		}
	}

	// ########################## AbstractExportContext

	private Map<String, MutableFieldInfo> key2field() {
		if (key2field == null)
			key2field = new HashMap<String, MutableFieldInfo>();
		return key2field;
	}

	@Override
	public MutableFieldInfo getFieldInfo(String key) {
		// A local field is returned only for keys the encoder info knows; everything else goes to
		// the superclass. encOptions must already be set, or this throws.
		if (encOptions.getEncoderInfo().getOption(key) != null) {
			MutableFieldInfo info = key2field().get(key);
			if (info != null)
				return info;
		}

		return super.getFieldInfo(key);
	}

	public AbstractEncoderExtension getEncoderExtension() {
		return encExt;
	}

	/**
	 * Update the encoder options with the validated options.
	 *
	 * @param options
	 *            The updated options
	 */
	public void updateForValidate(EncoderOptions options) {
		// Update the internal options
		encOptions.putAll(options);
	}

	/**
	 * Apply stored layer options to the encoder options
	 */
	public void applyLayerOptions() {
		if (layerContextFactory != null) {
			EncoderOptions output = new EncoderOptions(encOptions.getEncoderInfo());
			layerContextFactory.validateAndUpdate(this, layerOptions, output);
			encOptions.putAll(output);
		}
	}

	/**
	 * Update the layer options map with the values from the encoder options.
	 */
	public void setLayerOptions() {
		for (LayerEncoderOption option : layerOptions.values()) {
			option.fromEncoderOptions(encOptions);
		}
	}

	/**
	 * Filter layer encoder options. Remove options for layers which are not
	 * exported.
	 */
	public void filterLayerEncoderOptions() {
		// Equal sizes mean every layer is exported, so the per-layer arrays stay untouched. This
		// filter works on encOptions in place, so after it runs the arrays no longer line up with
		// layerContexts.
		if (filteredLayerContexts.size() == layerContexts.size())
			// Nothing to do
			return;

		// The bits are layer indices taken from the contexts, not positions in
		// filteredLayerContexts, so gaps left by excluded layers are skipped.
		BitSet exportLayers = new BitSet(layerContexts.size());

		for (ILayerContext context : filteredLayerContexts)
			exportLayers.set(context.getLayerIndex());

		final int cnt = exportLayers.cardinality();

		// Each layer option key must hold a String, double, boolean or int array with one entry
		// per layer in layerContexts order; any other value type throws IllegalArgumentException,
		// and a missing key fails on array.getClass().
		for (String key : layerOptions.keySet()) {
			Object array = encOptions.get(key);
			Object filteredArray;

			if (array.getClass() == ClassUtilities.CLS_StringA) {
				String[] a = (String[]) array;
				String[] fa = new String[cnt];

				int i, j;
				// Keeps only the columns whose layer index is set: i walks the output, j walks the
				// set bits in ascending order. Example: with 5 layers and contexts 0, 2 and 4
				// kept, cnt is 3 and fa = {a[0], a[2], a[4]}.
				for (i = 0, j = exportLayers.nextSetBit(0); i < cnt; ++i, j = exportLayers.nextSetBit(j + 1)) {
					fa[i] = a[j];
				}

				filteredArray = fa;
			} else if (array.getClass() == ClassUtilities.CLS_doubleA) {
				double[] a = (double[]) array;
				double[] fa = new double[cnt];

				int i, j;
				for (i = 0, j = exportLayers.nextSetBit(0); i < cnt; ++i, j = exportLayers.nextSetBit(j + 1)) {
					fa[i] = a[j];
				}

				filteredArray = fa;
			} else if (array.getClass() == ClassUtilities.CLS_booleanA) {
				boolean[] a = (boolean[]) array;
				boolean[] fa = new boolean[cnt];

				int i, j;
				for (i = 0, j = exportLayers.nextSetBit(0); i < cnt; ++i, j = exportLayers.nextSetBit(j + 1)) {
					fa[i] = a[j];
				}

				filteredArray = fa;
			} else if (array.getClass() == ClassUtilities.CLS_intA) {
				int[] a = (int[]) array;
				int[] fa = new int[cnt];

				int i, j;
				for (i = 0, j = exportLayers.nextSetBit(0); i < cnt; ++i, j = exportLayers.nextSetBit(j + 1)) {
					fa[i] = a[j];
				}

				filteredArray = fa;
			} else
				throw new IllegalArgumentException();

			encOptions.put(key, filteredArray);
		}
	}

	/**
	 * Apply the option states to the field adapter's visible/enabled
	 */
	public void applyOptionStates() {
		for (Map.Entry<String, MutableFieldInfo> entry : key2field().entrySet()) {
			String key = entry.getKey();
			if (encOptions.hasState(key)) {
				updateAdapterState(entry.getValue().getAdapter(), encOptions.getState(key));
			}
		}
	}

	/**
	 * Set the adapter to the state
	 * 
	 * @param adapter
	 *            the option's field adapter
	 * @param state
	 *            the option's state
	 */
	private static void updateAdapterState(AbstractAdapter<?> adapter, EncoderOptions.OptionState state) {
		switch (state) {
		case ENABLED:
			adapter.setVisible(true);
			adapter.setEnabled(true);
			break;
		case DISABLED:
			adapter.setVisible(true);
			adapter.setEnabled(false);
			break;
		case HIDDEN:
			adapter.setVisible(false);
			adapter.setEnabled(false);
			break;
		}
	}

	/**
	 * Update the field adapter values from the map. Each key which is not
	 * "<option>_state" is the field key and the field adapter value to be
	 * updated. For each "<option>_state" key, the field adapter visible and
	 * enabled flags are updated to the state (ENABLED, DISABLED, HIDDEN)
	 *
	 * @param output
	 *            key-value pairs
	 */
	public void updateAdapters(Map<String, Object> output) {
		EncoderInfo encoderInfo = encOptions.getEncoderInfo();
		for (Map.Entry<String, Object> entry : output.entrySet()) {
			String key = entry.getKey();
			if (EncoderOptions.isStateKey(key)) {
				// Strips the "_state" suffix to get the option key, e.g. "foo_state" gives "foo".
				// The value must be the name of an OptionState constant, or valueOf throws.
				EncoderOption option = encoderInfo.getOption(key.substring(0, key.length() - "_state".length()));
				if (option != null) {
					FieldInfo info = getFieldInfo(option.getKey());
					if (info != null) {
						EncoderOptions.OptionState state = EncoderOptions.OptionState.valueOf(entry.getValue().toString());
						updateAdapterState(info.getAdapter(), state);
					}
				}
			} else {
				FieldInfo info = getFieldInfo(key);
				if (info != null) {
					info.update();
				}
			}
		}
	}

	// ########################## Other Exporters must use the following methods
	// to write out encOptions into their own options

	protected boolean getBooleanOption(String key) {
		Boolean value = (Boolean) encOptions.get(key);
		return value == null ? false : value.booleanValue();
	}

	protected String getStringOption(String key) {
		Object obj = encOptions.get(key);
		if (obj == null)
			return null;

		return obj.toString();
	}

	protected double[] getDoubleAOption(String key) {
		return (double[]) encOptions.get(key);
	}

	protected Double getDoubleOption(String key) {
		return (Double) encOptions.get(key);
	}

	/**
	 * Adds the key-value pair to the ExportSettings
	 *
	 * @param key
	 *            Key of the option
	 * @param value
	 *            Value of the option
	 */
	protected void putOption(String key, Object value) {
		encOptions.put(key, value);
	}

	// Craft the export options
	protected EncoderOptionsList optionsForExport() throws CEClientException {
		EncoderOptionsList optionslist;
		// Does the extension support CityEngine's General CGA Reporting?
		// If so, let CityEngine generate the reports.
		if (encExt.usesGeneralCGAReporting()) {
			optionslist = new EncoderOptionsList(IDerivable.Generate.EXPORT);
		} else {
			optionslist = new EncoderOptionsList(IDerivable.Generate.NONE);
		}

		// Do not export options for hidden or
		// filtered layers
		filterLayerEncoderOptions();

		optionslist.add(encOptions);
		return optionslist;
	}

	public LinkedHashMap<String, LayerEncoderOption> getLayerOptions(int layerCount, String[] filter) {
		return encOptions.getLayerOptions(layerCount, filter);
	}

	/**
	 * Create a set of adapters based on the export options.
	 * 
	 * @param model
	 *             The model implementing the adapter get/set methods.
	 * @param contributor 
	 * 			    The UI contributor. May be <code>null</code>.          
	 * @param keys
	 *             Optional set of keys to restrict the export options to.
	 *             May be <code>null</code>.
	 * @param requiredAnnotations
	 * 				Optional list of annotations each option must have. May be <code>null</code>.
	 * @param forbiddenAnnotations
	 * 				Optional list of annotations no option may have. May be <code>null</code>.
	 */
	@SuppressWarnings("unchecked")
	private void createAdapters(final AbstractExportContext model, final IExportUIContributor contributor, Set<String> keys, final String[] requiredAnnotations, final String[] forbiddenAnnotations) {

		final EncoderInfo encoderInfo = encOptions.getEncoderInfo();
		final Map<String, Object> defaultOptions = new HashMap<>();
		encoderInfo.getDefaults(defaultOptions);
		
		adaptersLocalToEnglish.clear();
		final EncoderOptions filteredOptions = new EncoderOptions(encoderInfo, defaultOptions.size());

		// first pass filters the defaults by keys and annotations
		for (Map.Entry<String, Object> entry : defaultOptions.entrySet()) {
			final String key = entry.getKey();
			if (keys != null && !keys.contains(key))
				// only if in the given set of keys
				continue;
			
			// states are always kept
			if (!EncoderOptions.isStateKey(key)) {
				final EncoderOptionAnnotation annotations = (EncoderOptionAnnotation) encoderInfo.getAnnotation(key);

				// check for required annotations
				if (requiredAnnotations != null && requiredAnnotations.length > 0) {
					// Options without annotations fail a non-empty required list but pass the
					// forbidden list.
					if (annotations == null || !Annotation.hasAll(annotations, requiredAnnotations))    
						continue;
				}

				// check for forbidden annotations
				if (forbiddenAnnotations != null && forbiddenAnnotations.length > 0) {
					if (annotations != null && Annotation.hasAny(annotations, forbiddenAnnotations))   
						continue;
				}
			}
			
			filteredOptions.put(key, entry.getValue());
		}

		for (Map.Entry<String, Object> entry : filteredOptions.entrySet()) {
			final String key = entry.getKey();
			
			if (EncoderOptions.isStateKey(key)) {
				// For states, merely copy them over
				encOptions.put(key, entry.getValue());
				continue;
			}

			// No adapter is made for "name", and neither are options annotated hidden.
			if (key.equals("name"))              
				// don't create adapters for 'name'
				continue;

			final ISimpleAnnotated annotations = encoderInfo.getAnnotation(key);

			if (Annotation.has(annotations, Annotation.Enum.HIDDEN.label))
				// always skip hidden options
				continue;

			final Object inputValue = entry.getValue();

			// Fall back to a dynamic option
			final EncoderOption encoderOption = (encoderInfo.hasOption(key)) ? encoderInfo.getOption(key) : new EncoderOption(key, inputValue, annotations);

			Flags flags = encoderOption.getFlags();

			if (null != contributor)
				contributor.updateFlags(key, annotations, flags);

			AbstractAdapter<?> adapter = null;
			if (inputValue instanceof Boolean)
				adapter = new BooleanAdapter() {
					@Override
					protected Boolean getFromModel() {
						return (Boolean) encOptions.get(key);
					}

					@Override
					protected void setModelTo(Boolean object) {   
						encOptions.put(key, object);
					}
				};
			else if (inputValue instanceof Integer)
				adapter = new IntegerAdapter() {
					@Override
					protected Integer getFromModel() {
						return (Integer) encOptions.get(key);
					}

					@Override
					protected void setModelTo(Integer object) { 
						encOptions.put(key, object);
					}
				};
			else if (inputValue instanceof Double)
				adapter = new DoubleAdapter() {
					@Override
					protected Double getFromModel() {
						return (Double) encOptions.get(key);
					}

					@Override
					protected void setModelTo(Double object) {
						encOptions.put(key, object);
					}
				};
			else if (inputValue instanceof double[])
				adapter = new DoubleArrayAdapter() {
					@Override
					protected double[] getFromModel() {
						return (double[]) encOptions.get(key);
					}

					@Override
					protected void setModelTo(double[] array) {
						encOptions.put(key, array);
					}
				};
			else if (inputValue instanceof String) {

				adapter = new StringAdapter() {

					@Override
					protected String getFromModel() {
						String currentValue = (String) encOptions.get(key);

						return encoderOption.tryGetEnumValue(currentValue);
					}

					@Override
					protected void setModelTo(String newValue) {
						String englishTranslation = null;
						// Enum adapters can show translated labels; the map turns such a label
						// back into the stored English value, so presets do not depend on the UI
						// language.
						Map<String, String> translationMapping = adaptersLocalToEnglish.get(this);
						if (null != translationMapping)
							englishTranslation = translationMapping.get(newValue);

						String enteredValue = (null == englishTranslation) ? newValue : englishTranslation;
						// For enum options only the enum key is stored. An unknown value is logged
						// and dropped, leaving the previous value in place.
						if (encoderOption.hasEnumRange()) {
							final String enumKey = encoderOption.getEnumKey(enteredValue);
							if (enumKey != null) {
								encOptions.put(key, enumKey);
							} else {
								final String values = Arrays.stream(encoderOption.getEnumRangeValues()).map(obj -> "\"" + obj.toString() + "\"").collect(
										Collectors.joining(","));
								PRTModelExportContext.LOG.warning("Trying to access non existing enum value \"" + enteredValue + "\" of enum [" + values + "]");
							}
						} else {
							encOptions.put(key, enteredValue);
						}
					}
				};

				// We can't check the List of Strings, so we build a mapping with translation as key an local as value
				// Different localizations should get the same String before and after translation
				EncoderOption encOption = encoderInfo.getOption(key);
				// Only fixed lists get a mapping; free text is stored exactly as entered.
				if (encOption.getFlags().contains(Flags.Flag.FIXED_LIST)) {
					Annotation.EnumRange r = encOption.getEnumRange();

					// Both the translated and the local label map to the English value. When two
					// entries translate to the same text, only the first is kept and the duplicate
					// is logged.
					Map<String, String> translation2local = new HashMap<String, String>();

					for (int i = 0; i < r.items.length; i++) {
						String local = r.items[i];

						Object englishValue = r.values[i];
						String translation = I18Ncaf.t(englishValue.toString());

						String stored = translation2local.get(translation);
						if ( stored != null) {
							LOG.severe("Exporter " + encoderInfo + " has duplicated translated Strings for '" + key + "' option : '" + translation + "'");
						} else {
							translation2local.put(translation, englishValue.toString());
							translation2local.put(local, englishValue.toString());
						}
					}

					adaptersLocalToEnglish.put(adapter, translation2local);
				}

			} else
				throw new IllegalArgumentException("Can't create adapter for: " + inputValue.getClass().getName());

			// Add to field list by name - so we can also do a reverse lookup
			EncoderOption registeredOption = encoderInfo.getOption(key);

			// Currently we use the first group
			String[] groupPath = registeredOption.getGroupPath();
			// Only the first group of the path is used; an empty path gives a null group.
			final String group = groupPath.length >= 1 ? groupPath[0] : null;

			key2field().put(key, model.addField(group, registeredOption.getGroupOrderString(), key, registeredOption.getLabel(), (AbstractAdapter<Object>) adapter, registeredOption.getFlags(), registeredOption.getOrderString()));
		}
	}

	public boolean doSimplifyTerrain() {
		if (encExt instanceof ITerrainExportSupport) {
			return ((ITerrainExportSupport) encExt).doSimplifyTerrain();
		}
		return true;
	}

	public ITerrainExportSupport.ETerrainMode getTerrainMode() {
		if (encExt instanceof ITerrainExportSupport) {
			return ((ITerrainExportSupport) encExt).getTerrainMode();
		}
		return ITerrainExportSupport.ETerrainMode.TERRAIN_NONE;
	}

	@Override
	public Map<String, Object> getUserData() {
		return userData;
	}

	private List<ExportLayer> getLayerList(ExportSelection selection) {
		final CEModel model = CEModelProvider.getDefault().getCurrentModel();

		Map<CELayer, ExportSelection> groupByLayer = new LinkedHashMap<CELayer, ExportSelection>();
		for (IDerivable derivable : CGAUtilities.findDerivables(selection.toArray())) {
			Object container = derivable.getDerivableSource().getContainer();

			// Attribute, debug and light layers are never grouped as geometry sources.
			if (container instanceof CEAttributeLayer)
				// attribute layer has no geometry
				continue;
			else if (container instanceof CEDebugLayer)
				// we reject the debug Layer
				continue;
			else if (container instanceof CELightLayer)
				// we reject the light Layer
				continue;
			else if (container instanceof CELayer) {
				CELayer layer = (CELayer) container;
				ExportSelection subSel = groupByLayer.get(layer);
				if (subSel == null) {
					subSel = new ExportSelection();
					groupByLayer.put(layer, subSel);
				}

				subSel.add(derivable);
			}
		}

		List<ExportLayer> layers = new ArrayList<ExportLayer>();

		for (CELayer layer : model.getLayers()) {
			if (!encExt.isSupportedLayer(layer))
				continue;

			boolean selected = selection.contains(layer);

			// Panorama layers are placed first. Terrain attribute layers are added with an empty
			// selection, and other layers only when they contain selected derivables.
			if (layer instanceof CEPanoramaLayer)
				layers.add(0, new ExportLayer(layer, new ExportSelection(), selected));
			else if (layer instanceof CEAttributeLayer) {
				if (((CEAttributeLayer) layer).isTerrainLayer())
					layers.add(new ExportLayer(layer, new ExportSelection(), selected));
			} else {
				ExportSelection subSel = groupByLayer.get(layer);
				if (subSel != null)
					layers.add(new ExportLayer(layer, subSel, selected));
			}
		}
		return layers;
	}

	/**
	 * @param layers
	 *            The export layers
	 * @param terrainMode
	 *            The terrain mode
	 */
	private void filterExportLayers(List<ExportLayer> layers, ITerrainExportSupport.ETerrainMode terrainMode) {
		for (ExportLayer el : layers) {
			el.include = true;

			// Only attribute layers are filtered by terrain mode; every other layer is always
			// included.
			if (el.layer instanceof CEAttributeLayer) {
				if (terrainMode == ITerrainExportSupport.ETerrainMode.TERRAIN_NONE)
					el.include = false;
				else if (terrainMode == ITerrainExportSupport.ETerrainMode.TERRAIN_ALL_SELECTED && !el.selected)
					el.include = false;
				else if (terrainMode == ITerrainExportSupport.ETerrainMode.TERRAIN_ALL_VISIBLE && !el.layer.isVisible())
					el.include = false;
			}
		}
	}

	/**
	 * Update the export layer context list.
	 */
	public void updateExportLayers() {
		filteredLayerContexts.clear();

		// list may not be initialized yet
		if (layerList != null) {
			filterExportLayers(layerList, getTerrainMode());
			// layerList and layerContexts are indexed in parallel, so index i picks the context
			// for the same layer.
			for (int i = 0; i < layerList.size(); ++i) {
				if (layerList.get(i).include)
					filteredLayerContexts.add(layerContexts.get(i));
			}
		}
	}

	/**
	 * Initialize the layer contexts and the default layer option data from the
	 * selection.
	 * 
	 * @param selection 
	 *            The current selection
	 */
	public void initLayers(ExportSelection selection) {
		layerOptionData = new LinkedHashMap<String, List<Object>>();
		// The same map object is shared with the user data, so later updates are saved with
		// presets.
		userData.put(LAYER_OPTIONS_USER_DATA_KEY, layerOptionData);

		layerList = getLayerList(selection);
		layerOptions = getLayerOptions(layerList.size(), encExt.getOptionFilter());
		layerContextFactory = encExt.getLayerContextFactory(layerOptions, layerContexts, layerList);

		defaultLayerOptionData = new LinkedHashMap<String, List<Object>>();
		determineDefaultLayerOptionData();

		// The defaults preset gets a copy of the current defaults so that applying it resets every
		// layer.
		createCityEngineDefaultsPreset();
		if (defaultSettings.layerOptionData == null) {
			defaultSettings.layerOptionData = new LinkedHashMap<String, List<Object>>();
			defaultSettings.userData.put(LAYER_OPTIONS_USER_DATA_KEY, defaultSettings.layerOptionData);
		} else {
			defaultSettings.layerOptionData.clear();
		}
		defaultSettings.layerOptionData.putAll(defaultLayerOptionData);

		updateExportLayers();
	}

	public LinkedHashMap<String, LayerEncoderOption> getLayerOptions() {
		return layerOptions;
	}

	public ILayerContextFactory getLayerContextFactory() {
		return layerContextFactory;
	}

	protected void determineDefaultLayerOptionData() {
		defaultLayerOptionData.clear();
		final int columns = layerContextFactory.getColumnLabels().length;
		for (ILayerContext context : layerContexts) {
			String layerUUID = layerList.get(context.getLayerIndex()).layer.getUUIDString();

			List<Object> data = new ArrayList<Object>(columns);
			for (int column = 0; column < columns; ++column) {
				data.add(context.getValue(layerOptions, column));
			}
			defaultLayerOptionData.put(layerUUID, data);
		}
	}

	public void updateLayerOptionData() {
		// not initialized yet -> nothing to do
		if (layerContextFactory == null)
			return;

		layerOptionData.clear();
		final int columns = layerContextFactory.getColumnLabels().length;
		for (ILayerContext context : layerContexts) {
			String layerUUID = layerList.get(context.getLayerIndex()).layer.getUUIDString();

			List<Object> data = new ArrayList<Object>(columns);
			List<Object> defaultData = defaultLayerOptionData.get(layerUUID);

			boolean isDefault = true;
			for (int column = 0; column < columns; ++column) {
				Object value = context.getValue(layerOptions, column);
				// only values differing from the defaults are stored
				Object changed = defaultData != null && value.equals(defaultData.get(column)) ? null : value;
				data.add(changed);
				if (changed != null)
					isDefault = false;
			}
			// Layers whose values all match their defaults get no entry at all, which keeps the
			// stored user data small.
			if (!isDefault)
				layerOptionData.put(layerUUID, data);
		}
	}

	public void applyLayerOptionData() {
		// not initialized yet -> nothing to do
		if (layerContextFactory == null)
			return;

		final int columns = layerContextFactory.getColumnLabels().length;
		for (ILayerContext context : layerContexts) {
			String layerUUID = layerList.get(context.getLayerIndex()).layer.getUUIDString();

			List<Object> data = layerOptionData.get(layerUUID);
			List<Object> defaultData = defaultLayerOptionData.get(layerUUID);
			for (int column = 0; column < columns; ++column) {
				// A missing row, a short row or a null cell falls back to the default value. The
				// fallback expects a default row for every layer UUID; if there is none,
				// defaultData.get throws.
				Object value = data != null && data.size() > column ? data.get(column) : null;
				if (value == null)
					value = defaultData.get(column);

				if (value != null)
					context.setValue(layerOptions, column, value);
			}
		}
	}

	@Override
	public void postApplyPreset() {
		applyLayerOptionData();
	}

	@SuppressWarnings("unchecked")
	public Object applyUserDataPreset(String key, Object value, Object prev) {
		if (!key.equals(LAYER_OPTIONS_USER_DATA_KEY))
			return prev;

		Map<String, List<Object>> valueMap = (Map<String, List<Object>>) value;
		// The preset's rows replace the live rows, and value is then returned; layers without a
		// row in the preset fall back to their defaults in applyLayerOptionData.
		valueMap.clear();
		for (Map.Entry<String, List<Object>> entry : ((Map<String, List<Object>>) prev).entrySet()) {
			valueMap.put(entry.getKey(), entry.getValue());
		}

		return value;
	}

	public List<ILayerContext> getLayerContextList() {
		return filteredLayerContexts;
	}

	public ExportResult doExport(IRunnableContext context, ExportSelection selection) throws Throwable {

		List<IDerivable> derivables = new ArrayList<IDerivable>(selection.size());
		for (IExportable exportable : selection) {
			if (exportable instanceof IDerivable) {
				// Export is a derivable
				derivables.add((IDerivable) exportable);
			}
		}

		CEModel model = CEModelProvider.getDefault().getCurrentModel();

		// No progress is reported during this export.
		IProgressMonitor monitor = new NullProgressMonitor();

		DerivationContext[] derivationContexts = doCommonPreExport(monitor, model, selection, getTerrainMode(), doSimplifyTerrain(), derivables);

		// We can use one item array to accumulate exceptions from EncoderExtension and from ScriptExtension
		final Throwable[] exceptionHolder = new Throwable[1];

		GenerateJob genJob = null;

		ExportResult exportResult = new ExportResult();

		CEModelGenerateContext genCtx = (encExt != null) ? encExt.getGenerateContext(model, derivables, encOptions) : new CEModelGenerateContext(model, derivables);

		genCtx.setErrorHandling(getErrorHandling());

		try {
			// Occlusion data is invalidated before and after generation, so no stale handles carry
			// over to this run or the next.
			OcclusionHandles.getInstance().invalidateAll();
			genJob = createGenerateJob(genCtx);
			// ENCODE_DETAILS LOG
			if (getEncoderExtension().getEncodeDetailProvider().isLogActive()) {
				EncoderOptions log = new EncoderOptions(encOptions.getEncoderInfo());
				log.put("script", getScript());
				getEncoderExtension().getEncodeDetailProvider().addOptions(log);
			}
			genJob.generate(context);
		} catch (Throwable t) {
			exceptionHolder[0] = t;
		} finally {
			OcclusionHandles.getInstance().invalidateAll();
		}

		doCommonPostExport(genJob, context, monitor, derivables, derivationContexts, selection, exceptionHolder);

		return exportResult;
	}

	/**
	 * @param genCtx
	 *            The generate context required for the job
	 * @return new instance of the (file encoder based) generate job
	 * @throws Exception
	 *             encoderOption validation
	 * @throws CEClientException
	 *             encoderOption validation
	 */
	protected GenerateJob createGenerateJob(CEModelGenerateContext genCtx) throws Exception, CEClientException {
		return new GenerateJob(encExt, genCtx, optionsForExport(), null, new File(getPath()));
	}

	/**
	 * Common setup work prior to exporting files.
	 *
	 * @param monitor
	 *            Progress reporter, non-nullable
	 * @param cm
	 *            The currently loaded model, non-nullable
	 * @param sel
	 *            The current selection of derivables and models, non-nullable
	 * @param terrainMode
	 *            Terrain export mode
	 * @param simplifyTerrain
	 *            Simplify terrain?
	 * @param derivables
	 *            The derivables, non-nullable
	 * @return Derivation contexts for post processing, or null on failure
	 */
	protected DerivationContext[] doCommonPreExport(IProgressMonitor monitor, CEModel cm, ExportSelection sel, ITerrainExportSupport.ETerrainMode terrainMode, boolean simplifyTerrain,
			List<IDerivable> derivables) {

		// (Pre) Process Terrain. Result is added to the derivables we want to export.
		 try {

		encExt.createTerrainDerivables(cm, sel, terrainMode, simplifyTerrain, filteredLayerContexts, layerOptions, derivables);
		} catch (Throwable e) { LOG.severeNoDialog(e); }

		 try {
		// If we are using a wrapped CGA script, then we export after
		// doCommonPostExport().
		return ((ScriptModelExportContext) scriptExport).initScriptExport(monitor, this, derivables);
		 } catch (Throwable e) { LOG.severeNoDialog(e); return null; }
	}

	/**
	 * Common export logic goes here.
	 *
	 * @param genJob
	 * @param context
	 * @throws Throwable
	 */
	protected void doCommonPostExport(GenerateJob genJob, IRunnableContext context, IProgressMonitor monitor, List<IDerivable> derivableList, DerivationContext[] derivationContexts, ExportSelection selection,
			Throwable[] exceptionHolder) throws Throwable {
		try {
			if (null != derivationContexts)
				((ScriptModelExportContext) scriptExport).finishScriptExport(monitor, exceptionHolder, derivableList, genJob, derivationContexts);

			// Script export is finished first, so its post processing also runs after a generate
			// failure; only then is the stored failure rethrown.
			if (exceptionHolder[0] != null) {
				throw exceptionHolder[0];
			}
			if (null != genJob) {
				for (Throwable t : genJob.getExceptions()) {
					if (t != null) {
						getEncoderExtension().getEncodeDetailProvider().putJobException(t);

						// If not all is generated but no generate errors
						// occurred, the results are considered valid and
						// we do not throw an exception. In all other cases
						// we fail completely.
						if (t instanceof CEClientException) {
							CEClientException cec = (CEClientException) t;
							if (cec.getStatus() == CEClient.Status.STATUS_NOT_ALL_IS_GENERATED) {
								if (genJob.getGenerateErrorsCount() == 0) {
									continue;
								}
							}
						}

						throw t;
					}
				}
			}

		} finally {
			// Runs even when an exception is thrown, so the extension is always told the export
			// has finished.
			if (null != encExt)
				encExt.done(context);
		}
	}

	// ########################## AdaptableHelper

	public IStorableAdaptableObject copy() {
		return (PRTModelExportContext) clone();
	}

	/**
	 * Validate the dialog adapters/options against the current extension
	 * options.
	 *
	 * @param page
	 *            the validation error wizard page
	 * @return {@code false} if validation fails
	 * @throws ExecutionException
	 *             if an error occured during validation
	 */
	public boolean validate(IWizardPage page) throws ExecutionException {
		try {
			if (encOptions == null)
				return false;

			// Snapshot taken before the extension and CEClient change encOptions; the diff further
			// down is made against it.
			EncoderOptions test = encOptions.copy();

			// Validate any extension options
			if (encExt != null)
				encExt.validateExtensionOptions(page, encOptions);

			// Validate the encoder options
			CEClient.validate(encOptions);

			if (encExt != null)
				encExt.updateOptionStates(encOptions);

			// Compute the options changed during validation -
			// result is only partial encoderOptions
			EncoderOptions changes = new EncoderOptions(encOptions.getEncoderInfo());
			for (Map.Entry<String, Object> entry : encOptions.entrySet()) {
				// A key that is new or has a value that differs after validation counts as a
				// change; values are compared with CEClient.optionEquals so arrays compare by
				// content.
				if (!test.containsKey(entry.getKey()) || !CEClient.optionEquals(entry.getValue(), test.get(entry.getKey()))) {
					changes.put(entry.getKey(), entry.getValue());
				}
			}

			// Adapters are refreshed later on the SWT thread, guarded by the page control, because
			// validation may run off the UI thread.
			if (!changes.isEmpty())
				ExecDomain.SWT.schedule(new GuardedRunnable(new Widget[] { page.getControl() }) {
					@Override
					protected void runGuarded() throws Throwable {
						postValidate(changes);
					}
				}, Exec.ASYNC);

			if (encExt != null) {
				encExt.updateLayerOptions(layerOptions, layerContextFactory);
				if (!encExt.checkOptions(page, encOptions))
					// return false if the encoder has an error
					return false;
			}

			return true;
		} catch (Throwable t) {
			LOG.severeNoDialog(t);
		}
		return false;
	}

	protected void postValidate(EncoderOptions changes) {
		// update adapters
		updateAdapters(changes);
	}

	/**
	 * Load the named Preset into this PRTModelExportContext
	 *
	 * @param name
	 *            the name of a saved Preset
	 * @return this PRTModelExportContext
	 */
	@ScriptMethod(name = "load", description = "Load the named settings from the current scene file.")
	public PRTModelExportContext load(@ScriptArgument(name = "name", description = "The name of the settings to load.") String name) {

		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		if (model != null)
			AdaptableHelper.load(model, PRTModelExportContext.class, ID + ';' + name, this);

		return this;
	}

	/**
	 * Save the named Preset from this PRTModelExportContext
	 *
	 * @param name
	 *            the name to save a Preset to
	 */
	@ScriptMethod(name = "save", description = "Save the named settings to the current scene file.")
	public void save(@ScriptArgument(name = "name", description = "The name of the settings to save.") String name) {

		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		if (model != null)
			AdaptableHelper.store(model, PRTModelExportContext.class, ID + ';' + name, this);

	}

	public String getPath() {
		return (encExt != null) ? encExt.getBaseDir().getAbsolutePath() : null;
	}

	@Override
	public void setPath(String basePath) {
		super.setPath(basePath);
		if (encExt != null)
			encExt.setPath(basePath);
	}

	@Override
	public void preSettingsCheck(ExportSelection selection) throws Exception {
		super.preSettingsCheck(selection);
		if (encExt != null)
			encExt.preSettingsCheck(selection);
	}

	public boolean hasPerLayerSettings() {
		return (encExt != null) ? encExt.hasPerLayerOptions() : false;
	}

	/**
	 * Filter the options based on the annotation.
	 *
	 * @param info
	 *            the encoder info
	 * @param annotation
	 *            the annotation to check
	 * @param p
	 *            the options map to filter
	 * @param accepted
	 *            the container of the options having the annotation (can be
	 *            {@code null})
	 * @param rejected
	 *            the container of the options not put into accepted (can be
	 *            {@code null})
	 */
	public static void filterByAnnotation(EncoderInfo info, String annotation, LinkedHashMap<String, Object> p, LinkedHashMap<String, Object> accepted, LinkedHashMap<String, Object> rejected) {
		for (Map.Entry<String, Object> entry : p.entrySet()) {
			ISimpleAnnotated a = info.getAnnotation(entry.getKey());
			if (a != null) {
				// With a null accepted map, annotated options go to rejected.
				if (a.getAnnotation(annotation) != null && accepted != null) {
					accepted.put(entry.getKey(), entry.getValue());
					continue;
				}
			}

			if (rejected != null) {
				rejected.put(entry.getKey(), entry.getValue());
			}
		}
	}

	@Override
	public void processSetCallback(AbstractAdapter<?> adapter, Object oldValue, Object newValue) {
		super.processSetCallback(adapter, oldValue, newValue);
		if (encExt != null)
			encExt.processSetCallback(this, encOptions, adapter, oldValue, newValue);
	}

	public AbstractExportContext[] getDefaultPresets() {
		if (encExt != null) {
			createCityEngineDefaultsPreset();

			AbstractExportContext[] extPresets = encExt.getPresets(this);
			if (extPresets != null && extPresets.length > 0) {
				// The defaults preset is always first, followed by the extension presets.
				AbstractExportContext[] allPresets = new AbstractExportContext[1 + extPresets.length];
				allPresets[0] = defaultSettings;
				System.arraycopy(extPresets, 0, allPresets, 1, extPresets.length);
				return allPresets;
			}

			return new AbstractExportContext[] { defaultSettings };
		}
		// Without an extension there are no presets at all.
		return null;
	}

	protected void createCityEngineDefaultsPreset() {
		if (defaultSettings == null) {
			defaultSettings = new PRTModelExportContext();
			defaultSettings.patchExportID(getExportID());
			defaultSettings.setKey(I18N.CITYENGINE_DEFAULTS.value());
		}
	}

	// Missing or non-boolean fallback option yields no error handling
	private IPRTDelegate.ErrorHandling getErrorHandling() {
		try {
			if (getBooleanOption("errorFallback"))
				return IPRTDelegate.ErrorHandling.FALLBACK;
			return IPRTDelegate.ErrorHandling.IGNORE;
		} catch (Throwable t) {
			return IPRTDelegate.ErrorHandling.NONE;
		}
	}

	public static class ExportLayer {
		public CELayer layer;
		public ExportSelection selection;
		public boolean selected;
		public boolean include;

		public ExportLayer(CELayer layer, ExportSelection selection, boolean selected) {
			this.layer = layer;
			this.selection = selection;
			this.selected = selected;
			// Excluded until filterExportLayers decides by terrain mode.
			this.include = false;
		}
	}

	public EncoderOptions getEncOptions() {
		return encOptions;
	}
	
    protected Map<Object, Object> getExportDetailsLog() {
    	return getEncoderExtension().getEncodeDetailProvider().getPythonLog();
    }

}
