// Stand-in for the host application, not product code.
package com.esri.prt.clients.ce;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.corebounce.lib3d2.trans.C3DOrigin;

/** The generated model of one shape as scripts see it, with the shape's reports. */
public class DerivationContext {
	private final UUID uuid = UUID.randomUUID();
	private Map<String, List<Object>> reports = Collections.emptyMap();

	public DerivationContext(IDerivable shape, C3DOrigin<?> origin) {
	}

	public UUID getUUID() {
		return uuid;
	}

	public Map<String, List<Object>> getReports() {
		return reports;
	}

	public void setReports(Map<String, List<Object>> reports, boolean copy) {
		if (reports == null)
			this.reports = Collections.emptyMap();
		else
			this.reports = copy ? new LinkedHashMap<String, List<Object>>(reports) : reports;
	}

	public void dispose() {
		reports = Collections.emptyMap();
	}
}
