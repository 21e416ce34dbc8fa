/*
 * Exposes a settings group's adaptable fields to an export context and copies their current values
 * into an options map. Every field goes under the group name and order given to the constructor.
 * The fields themselves come from getFieldInfos.
 */
package com.esri.prt.export;

import com.esri.lang.cga.ast.ISimpleAnnotated;
import com.esri.prt.clients.ce.IExportUIContributor;
import com.procedural.ceexport.AbstractExportContext;

import java.util.Map;

import org.corebounce.adapters.AdaptableHelper;
import org.corebounce.caf.FieldInfo;
import org.corebounce.caf.Flags;

public abstract class AbstractExportSettingsGroup extends AdaptableHelper implements IExportUIContributor {
    private final String group;
    private final String groupOrder;

    protected AbstractExportSettingsGroup(String group, String groupOrder) {
        this.group = group;
        this.groupOrder = groupOrder;
    }

    public String validate() {
        return null;
    }

	/**
	 * Each field's name is passed as both its key and its label, so the two are always the same in
	 * the export context.
	 */
	public final void addOptions(AbstractExportContext context) {
        for (FieldInfo finfo : getFieldInfos()) {
            context.addField(group, groupOrder, finfo.getField(), finfo.getField(), finfo.getAdapter(), finfo.getFlags(), finfo.getSortKey());
        }
	}

	/**
	 * Final and empty, so no subclass can change the field flags.
	 */
	@Override
	public final void updateFlags(String key, ISimpleAnnotated annotated, Flags flags) {}

    public void addSettingsToOptions(Map<String, Object> options) {
        for (FieldInfo finfo : getFieldInfos())
        {
            Object value = finfo.getAdapter().get();
            // Enum values are stored by their toString text so that the options map holds a plain
            // string; any other value is stored as is.
            if (value instanceof Enum)
            	options.put(finfo.getField(), value.toString());
            else
            	options.put(finfo.getField(), value);
        }
    }
}
