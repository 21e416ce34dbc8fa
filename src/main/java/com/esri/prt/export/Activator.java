/*
 * Plugin singleton that holds the shared Log. The constructor records the instance in a static
 * field, and getDefault creates one on demand if it is called first.
 */
package com.esri.prt.export;

import org.corebounce.rcp.IDUtilities;
import org.corebounce.rcp.Log;
import org.eclipse.core.runtime.Plugin;

public class Activator extends Plugin {

	public static final String ID = IDUtilities.id(Activator.class);

	private static Activator plugin;

	public Log log = Log.get(this);
	
	public Activator() {
		setPlugin(this);
	}

	private static void setPlugin(Activator plugin) {
		Activator.plugin = plugin;
	}

	public static Activator getDefault() {
		// If the platform has not yet created the plugin, a warning goes to stderr and an instance
		// is made, whose constructor sets plugin.
		if (plugin == null) {
			System.err.println(Activator.class.getName() + ".getDefault called before plugin initialization.");
			// Calls setPlugin implicitly.
			new Activator();
		}
		return plugin;
	}
}
