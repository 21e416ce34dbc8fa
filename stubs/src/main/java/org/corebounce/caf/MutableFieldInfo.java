// Stand-in for the host application, not product code.
package org.corebounce.caf;

public class MutableFieldInfo extends FieldInfo {
	public MutableFieldInfo(String field, String label, AbstractAdapter<Object> adapter, Flags flags, String sortKey) {
		super(field, label, adapter, flags, sortKey);
	}

	public void set(Flags.Flag flag) {
		flags.set(flag);
	}

	public void set(Flags.Flag flag, Object value) {
		flags.set(flag, value);
	}
}
