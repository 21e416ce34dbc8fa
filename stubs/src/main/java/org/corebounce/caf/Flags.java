// Stand-in for the host application, not product code.
package org.corebounce.caf;

import java.util.EnumMap;

public class Flags {
	public enum Flag {
		LABEL, HIDDEN, GUI_READONLY, LINK, NO_SCRIPTING, FIXED_LIST, FS_DIRECTORY, FS_FILE_SAVE, NO_ROW_EDIT, ROW_ADAPTER
	}

	public enum Style {
		PSHELF, PSHELF_OPEN
	}

	private final EnumMap<Flag, Object> values = new EnumMap<>(Flag.class);
	private final Style style;

	public Flags(Style style) {
		this.style = style;
	}

	public Flags(Flag... flags) {
		this((Style) null);
		for (Flag flag : flags)
			set(flag);
	}

	public Style getStyle() {
		return style;
	}

	public void set(Flag flag) {
		values.put(flag, Boolean.TRUE);
	}

	public void set(Flag flag, Object value) {
		values.put(flag, value);
	}

	public Object get(Flag flag) {
		return values.get(flag);
	}

	public boolean contains(Flag flag) {
		return values.containsKey(flag);
	}

	public void remove(Flag flag) {
		values.remove(flag);
	}
}
