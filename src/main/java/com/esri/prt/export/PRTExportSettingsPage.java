/*
 * Export settings page whose preset buttons and layer page are aware of PRT layer options. Before
 * moving to the next page, it refreshes the export layers when the context is a
 * PRTModelExportContext. Its PresetButtons keep that context (oe) and this page (esp). When a
 * preset is applied or stored, they sync the layer data and refresh the layer page, and user-data
 * presets are merged key by key through the context.
 */
package com.esri.prt.export;

import com.procedural.ceexport.AbstractExportContext;
import com.procedural.cemodel.CEModel;
import com.procedural.ceui.wizards.CEPresetButtons;
import com.procedural.ceui.wizards.ExportLayerSettingsPage;
import com.procedural.ceui.wizards.ExportSettingsPage;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.corebounce.adapters.IAdaptableObjectStore;
import org.corebounce.adapters.IStorableAdaptableObject;
import org.eclipse.jface.wizard.IWizardPage;

public class PRTExportSettingsPage extends ExportSettingsPage {

    /**
     * Builds buttons for the current context and its user data, with no standard context or
     * standard user data.
     */
    protected CEPresetButtons<AbstractExportContext> newPresetButtons(CEModel model, AbstractExportContext attributes) {
        return new PresetButtons(model, attributes, attributes.getUserData(), null, null, this);
    }

    /**
     * Copies the existing buttons so that oe and esp carry over.
     */
    protected CEPresetButtons<AbstractExportContext> newPresetButtonsInstance() {
        return new PresetButtons(presets);
    }

    public IWizardPage getNextPage() {
        AbstractExportContext ctx = getWizard().getContext();
        if (ctx instanceof PRTModelExportContext) {
            PRTModelExportContext esc = (PRTModelExportContext)ctx;
            // Layers are rebuilt here so the layer page reflects any settings changed on this
            // page.
            esc.updateExportLayers();
        }
        return super.getNextPage();
    }

    public ExportLayerSettingsPage createLayerSettingsPage() {
        return setupLayerSettingsPage(new com.esri.prt.export.LayerSettingsPage(this));
    }

    /**
     * oe stays null when the current context is not a PRTModelExportContext, and the methods below
     * then fall back to the base behavior.
     */
    protected static class PresetButtons extends CEPresetButtons<AbstractExportContext> {

        PRTExportSettingsPage esp;
        PRTModelExportContext oe;

        /**
         * Takes user-data maps explicitly; the shorter constructor below pulls them from each
         * context.
         */
        public PresetButtons(IAdaptableObjectStore presets, AbstractExportContext current, Map<String, Object> uopts, AbstractExportContext standard, Map<String, Object> uoptsStandard, PRTExportSettingsPage esp) {
            super(presets, current, uopts, standard, uoptsStandard);
            if (current instanceof PRTModelExportContext) {
                this.oe = (PRTModelExportContext)current;
            }
            this.esp = esp;
        }

        public PresetButtons(IAdaptableObjectStore presets, AbstractExportContext current, AbstractExportContext standard, PRTExportSettingsPage esp) {
            this(presets, current, current.getUserData(), standard, standard.getUserData(), esp);
        }

        /**
         * Copy constructor; esp and oe are taken only from another PresetButtons, so they stay
         * null for any other source.
         */
        public PresetButtons(final CEPresetButtons<AbstractExportContext> upb) {
            super(upb);
            if (upb instanceof PresetButtons) {
                this.oe = ((PresetButtons)upb).oe;
                this.esp = ((PresetButtons)upb).esp;
            }
        }

        public void setCurrentAttributes(IStorableAdaptableObject ia) {
            // Only AbstractExportContext objects carry user data; any other object is set with
            // null user data.
            this.setCurrentAttributes(ia, ia instanceof AbstractExportContext ? ((AbstractExportContext)ia).getUserData() : null);
        }

        public void add(IStorableAdaptableObject ia, boolean select) {
            if (ia instanceof AbstractExportContext) {
                super.add(ia, ((AbstractExportContext)ia).getUserData(), select);
            } else {
                super.add(ia, select);
            }

        }

        /**
         * The context's post-preset hook runs after the base apply. The layer page, if it has been
         * created, is then refreshed to show the new values.
         */
        public void applyPreset() {
            super.applyPreset();
            if (this.attributes.sao instanceof AbstractExportContext) {
                AbstractExportContext ec = (AbstractExportContext)this.attributes.sao;
                ec.postApplyPreset();
            }
            ExportLayerSettingsPage lsp = this.esp.getLayerSettingsPage();
            if (lsp != null) {
                lsp.update();
            }
        }

        public void storeNamedPreset(String name) {
            // Layer option data is pushed into the context first, so that the stored preset
            // includes the current table edits.
            if (oe != null) {
                oe.updateLayerOptionData();
            }
            super.storeNamedPreset(name);
        }

        /**
         * Merges preset user data into the current user data. Only keys already present are
         * touched, and oe decides each merged value. A value is replaced only when oe returns a
         * different object reference. For example, if oe returns the same current object, the map
         * is left as it is.
         */
        protected void applyUserDataPreset(Map<String, Object> uoptsPreset) {
            if (this.oe == null) {
                super.applyUserDataPreset(uoptsPreset);
            } else {
                if (this.attributes.userData != null) {
                    Iterator<Entry<String, Object>> it = uoptsPreset.entrySet().iterator();
                    while (it.hasNext()) {
                        Entry<String, Object> e = it.next();
                        if (this.attributes.userData.containsKey(e.getKey())) {
                            Object current = this.attributes.userData.get(e.getKey());
                            Object newValue = oe.applyUserDataPreset(e.getKey(), current, e.getValue());
                            if (current != newValue) {
                                this.attributes.userData.put(e.getKey(), newValue);
                            }
                        }
                    }
                }
                // Runs even when there is no current user data, so the layers are always rebuilt
                // after a preset.
                oe.updateExportLayers();
            }
        }

    }
}
