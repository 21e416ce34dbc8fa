// Stand-in for the host application, not product code.
package com.procedural.cemodel.environment;

import com.procedural.cemodel.CELayer;

// The image names are relative to the project's maps folder.
public class CEPanoramaLayer extends CELayer {
	public String environment;
	public String reflection;

	public CEPanoramaLayer(String name, String environment, String reflection) {
		super(name);
		this.environment = environment;
		this.reflection = reflection;
	}

	public String getEnvironment() {
		return environment;
	}

	public String getReflection() {
		return reflection;
	}
}
