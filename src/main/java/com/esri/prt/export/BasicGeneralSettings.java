/*
 * Settings group with one field, the output directory, which starts empty; its annotation supplies
 * the label, sort prefix, tooltip and directory flag.
 */
package com.esri.prt.export;

import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.Flags;

public class BasicGeneralSettings extends AbstractExportSettingsGroup {

    // Fields
    @AdaptableField(name = "Output Path", prefix = "005000000", tooltip = "Output directory for all exported files.", flags = Flags.Flag.FS_DIRECTORY)
    public String outputPath = "";

    protected BasicGeneralSettings(String group, String groupOrder) {
        super(group, groupOrder);
    }

}
