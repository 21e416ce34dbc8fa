// Stand-in for the host application, not product code.
package com.procedural.ceexport;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.corebounce.adapters.AdaptableHelper;
import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.Flags;
import org.corebounce.caf.MutableFieldInfo;
import org.corebounce.rcp.IDUtilities;
import org.corebounce.rcp.Log;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.wizard.IWizardPage;

// The settings of one export: the script path field, the fields the exporter adds per group (listed
// after it, ordered by group order and sort key), the export ID and the preset key. Stored and
// cloned values cover all fields; a context whose fields are not created yet creates them first.
public abstract class AbstractExportContext extends AdaptableHelper {
	protected static final Log LOG = Log.get(AbstractExportContext.class);

	protected String ID;
	protected AbstractExportContext scriptExport;
	// group label to its fields, and group order (+ label) to group label; built by createGroups
	protected Map<String, List<MutableFieldInfo>> groups;
	protected Map<String, String> sortedGroups;

	@AdaptableField(name = "Script", prefix = "000000000", tooltip = "Python script called during the export.", flags = Flags.Flag.LINK)
	protected String script = "";

	private String key;
	private String path;
	private boolean fieldsCreated;
	private final List<Added> added = new ArrayList<>();

	private static class Added {
		final String group, order;
		final MutableFieldInfo info;

		Added(String group, String groupOrder, MutableFieldInfo info) {
			this.group = group;
			this.order = Objects.toString(groupOrder, "") + '\0' + Objects.toString(group, "") + '\0' + Objects.toString(info.getSortKey(), "");
			this.info = info;
		}
	}

	protected AbstractExportContext() {
		ID = IDUtilities.id(getClass());
	}

	protected AbstractExportContext(String id, AbstractExportContext scriptExport) {
		ID = id;
		this.scriptExport = scriptExport;
	}

	public void patchExportID(String exportID) {
		ID = exportID;
	}

	public String getExportID() {
		return ID;
	}

	public void setKey(String key) {
		this.key = key;
	}

	@Override
	public String getKey() {
		return key != null ? key : ID;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void createFields() {
		fieldsCreated = true;
		added.clear();
		groups = null;
		sortedGroups = null;
	}

	public void setDefaults() {
	}

	public MutableFieldInfo addField(String group, String groupOrder, String id, String label, AbstractAdapter<Object> adapter, Flags flags, String sortKey) {
		added.removeIf(a -> a.info.getField().equals(id));
		MutableFieldInfo info = new MutableFieldInfo(id, label, adapter, flags, sortKey);
		added.add(new Added(group, groupOrder, info));
		return info;
	}

	public MutableFieldInfo getField(String group, String label) {
		for (Added a : added)
			if (Objects.equals(a.group, group) && a.info.getLabel().equals(label))
				return a.info;
		return null;
	}

	@Override
	public List<MutableFieldInfo> getFieldInfos() {
		List<MutableFieldInfo> result = new ArrayList<>(super.getFieldInfos());
		added.stream().sorted(Comparator.comparing((Added a) -> a.order)).forEach(a -> result.add(a.info));
		return result;
	}

	protected void createGroups(AbstractExportContext context) {
		groups = new LinkedHashMap<>();
		sortedGroups = new TreeMap<>();
		context.added.stream().sorted(Comparator.comparing((Added a) -> a.order)).forEach(a -> {
			groups.computeIfAbsent(a.group, g -> new ArrayList<>()).add(a.info);
			sortedGroups.put(a.order.substring(0, a.order.lastIndexOf('\0')), a.group);
		});
	}

	// Shows a group as a shelf; the stand-in settings page lists fields without shelves.
	protected void add(List<MutableFieldInfo> group, AbstractExportContext context, String key, Flags flags) {
	}

	@Override
	public Map<String, Object> getValues() {
		if (!fieldsCreated)
			createFields();
		return super.getValues();
	}

	@Override
	public void setValues(Map<String, Object> values) {
		if (!fieldsCreated)
			createFields();
		super.setValues(values);
	}

	public Map<String, Object> getUserData() {
		return null;
	}

	public void postApplyPreset() {
	}

	public void preSettingsCheck(ExportSelection selection) throws Exception {
	}

	public abstract ExportResult doExport(IRunnableContext context, ExportSelection selection) throws Throwable;

	public AbstractExportContext[] getDefaultPresets() {
		return null;
	}

	public boolean validate(IWizardPage page) throws ExecutionException {
		return true;
	}

	public void processSetCallback(AbstractAdapter<?> adapter, Object oldValue, Object newValue) {
	}

	public AbstractExportContext copySettings(AbstractExportContext settings) {
		return null;
	}

	public ITerrainExportSupport.ETerrainMode getTerrainMode() {
		return ITerrainExportSupport.ETerrainMode.TERRAIN_NONE;
	}

	public boolean doSimplifyTerrain() {
		return true;
	}
}
