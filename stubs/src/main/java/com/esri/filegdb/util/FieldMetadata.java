// Stand-in for the host application, not product code.
package com.esri.filegdb.util;

import com.esri.filegdb.IFieldInfo.FieldType;

public class FieldMetadata {
	private final String name;
	private final String alias;
	private final FieldType type;
	private final String domainName;
	protected Domain domain;

	public FieldMetadata(String name, String alias, FieldType type, String domainName) {
		this.name = name;
		this.alias = alias;
		this.type = type;
		this.domainName = domainName;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	public FieldType getType() {
		return type;
	}

	public String getDomainName() {
		return domainName;
	}

	public Domain getDomain() {
		return domain;
	}

	public void setDomain(Domain domain) {
		this.domain = domain;
	}

	@Override
	public String toString() {
		return name + " (" + type + ")";
	}
}
