// Stand-in for the host application, not product code.
package com.procedural.ceui.wizards;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.corebounce.adapters.AdaptableHelper;
import org.corebounce.adapters.IAdaptableObjectStore;
import org.corebounce.adapters.IStorableAdaptableObject;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class CEPresetButtons<T> {
	public static class Preset {
		public final String name;
		public final IStorableAdaptableObject sao;
		public final Map<String, Object> userData;

		public Preset(String name, IStorableAdaptableObject sao, Map<String, Object> userData) {
			this.name = name;
			this.sao = sao;
			this.userData = userData;
		}
	}

	protected final IAdaptableObjectStore store;
	protected final List<Preset> presets;
	/** The preset combos of all buttons that share the presets (one per page); a save refills them all. */
	private final List<Combo> combos;
	protected Preset attributes;
	protected Preset selected;

	public CEPresetButtons(IAdaptableObjectStore store, T current, Map<String, Object> uopts, T standard, Map<String, Object> uoptsStandard) {
		this.store = store;
		this.presets = new ArrayList<>();
		this.combos = new ArrayList<>();
		final IStorableAdaptableObject sao = (IStorableAdaptableObject) current;
		setCurrentAttributes(sao, uopts);
		if (standard != null)
			add((IStorableAdaptableObject) standard, uoptsStandard, false);
		if (store != null && current instanceof AdaptableHelper)
			for (String name : AdaptableHelper.getStoredNames(store, current.getClass())) {
				final IStorableAdaptableObject stored = sao.copy();
				presets.add(new Preset(name, stored, copy(AdaptableHelper.load(store, current.getClass(), name, (AdaptableHelper) stored))));
			}
	}

	public CEPresetButtons(CEPresetButtons<T> other) {
		this.store = other.store;
		this.presets = other.presets;
		this.combos = other.combos;
		this.attributes = other.attributes;
		this.selected = other.selected;
	}

	public void setCurrentAttributes(IStorableAdaptableObject ia, Map<String, Object> userData) {
		attributes = new Preset(ia.getKey(), ia, userData);
	}

	public void add(IStorableAdaptableObject ia, Map<String, Object> uopts, boolean select) {
		final Preset preset = new Preset(ia.getKey(), ia, uopts);
		presets.add(preset);
		if (select)
			selected = preset;
	}

	public void add(IStorableAdaptableObject ia, boolean select) {
		add(ia, null, select);
	}

	/** Selects the preset with the name (its key), as picking it in the preset combo does; false if there is none. */
	public boolean select(String name) {
		for (Preset preset : presets)
			if (name.equals(preset.name)) {
				selected = preset;
				return true;
			}
		return false;
	}

	public void applyPreset() {
		if (selected == null || attributes == null || selected.sao == attributes.sao)
			return;
		if (selected.sao instanceof AdaptableHelper && attributes.sao instanceof AdaptableHelper)
			((AdaptableHelper) attributes.sao).setValues(((AdaptableHelper) selected.sao).getValues());
		if (selected.userData != null)
			applyUserDataPreset(selected.userData);
	}

	protected void applyUserDataPreset(Map<String, Object> uoptsPreset) {
		if (attributes.userData != null)
			attributes.userData.putAll(uoptsPreset);
	}

	public void storeNamedPreset(String name) {
		if (store != null && attributes.sao instanceof AdaptableHelper)
			AdaptableHelper.store(store, attributes.sao.getClass(), name, (AdaptableHelper) attributes.sao, copy(attributes.userData));
		presets.removeIf(p -> name.equals(p.name));
		addSelected(new Preset(name, attributes.sao.copy(), copy(attributes.userData)));
	}

	/** User data as a preset keeps it: maps and lists copied all the way down, so later changes of the live data leave the preset alone. */
	@SuppressWarnings("unchecked")
	private static <V> V copy(V value) {
		if (value instanceof Map) {
			final Map<Object, Object> map = new LinkedHashMap<>();
			((Map<?, ?>) value).forEach((k, v) -> map.put(k, copy(v)));
			return (V) map;
		}
		if (value instanceof List) {
			final List<Object> list = new ArrayList<>();
			((List<?>) value).forEach(v -> list.add(copy(v)));
			return (V) list;
		}
		return value;
	}

	private void addSelected(Preset preset) {
		presets.add(preset);
		selected = preset;
	}

	public void createControl(Composite parent) {
		final Composite row = new Composite(parent, SWT.NONE);
		row.setLayout(new RowLayout());
		row.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		new Label(row, SWT.NONE).setText("Preset:");
		final Combo combo = new Combo(row, SWT.READ_ONLY);
		combos.add(combo);
		fill(combo);
		combo.addListener(SWT.Selection, e -> {
			if (combo.getSelectionIndex() >= 0) {
				selected = presets.get(combo.getSelectionIndex());
				applyPreset();
			}
		});
		final Button save = new Button(row, SWT.PUSH);
		save.setText("Save Preset...");
		save.addListener(SWT.Selection, e -> {
			final InputDialog dialog = new InputDialog(row.getShell(), "Save Preset", "Preset name:", "", null);
			if (dialog.open() == Window.OK && !dialog.getValue().trim().isEmpty()) {
				storeNamedPreset(dialog.getValue().trim());
				combos.removeIf(Combo::isDisposed);
				combos.forEach(this::fill);
			}
		});
	}

	/** Lists the presets in the combo, the selected one selected. */
	private void fill(Combo combo) {
		combo.removeAll();
		for (Preset preset : presets)
			combo.add(String.valueOf(preset.name));
		combo.select(presets.indexOf(selected));
	}
}
