// Stand-in for the host application, not product code.
package org.corebounce.caf;

public class FieldInfo {
	private final String field;
	private final String label;
	private final AbstractAdapter<Object> adapter;
	protected final Flags flags;
	private final String sortKey;

	public FieldInfo(String field, String label, AbstractAdapter<Object> adapter, Flags flags, String sortKey) {
		this.field = field;
		this.label = label;
		this.adapter = adapter;
		this.flags = flags == null ? new Flags() : flags;
		this.sortKey = sortKey;
	}

	public String getField() {
		return field;
	}

	public String getLabel() {
		return label;
	}

	public AbstractAdapter<Object> getAdapter() {
		return adapter;
	}

	public Flags getFlags() {
		return flags;
	}

	public String getSortKey() {
		return sortKey;
	}

	public void update() {
		adapter.update();
	}

	public boolean trySet(Object value) {
		return adapter.trySet(value);
	}
}
