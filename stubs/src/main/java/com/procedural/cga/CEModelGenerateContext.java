// Stand-in for the host application, not product code.
package com.procedural.cga;

import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IPRTDelegate;
import com.esri.prt.clients.ce.RuleFile;
import com.procedural.cemodel.CEModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

// What the engine generates: the start shapes with the rule file and start rule of each, read from the
// shapes' "/ce/rule/ruleFile" and "/ce/rule/startRule" attributes, and how the engine handles shape errors.
public class CEModelGenerateContext {
	private final CEModel model;
	private final List<IDerivable> startObjects;
	private IPRTDelegate.ErrorHandling errorHandling = IPRTDelegate.ErrorHandling.NONE;

	public CEModelGenerateContext(CEModel model, Collection<IDerivable> startObjects) {
		this.model = model;
		this.startObjects = new ArrayList<>(startObjects);
	}

	public List<IDerivable> getStartObjects() {
		return startObjects;
	}

	public IPRTDelegate.ErrorHandling getErrorHandling() {
		return errorHandling;
	}

	public void setErrorHandling(IPRTDelegate.ErrorHandling errorHandling) {
		this.errorHandling = errorHandling;
	}

	public String getRuleBase(IDerivable d) {
		return attribute(d, "/ce/rule/ruleFile");
	}

	public RuleFile getRuleFile(String ruleBase) {
		return ruleBase == null ? null : new RuleFile(ruleBase);
	}

	public RuleFile getRuleFile(IDerivable d) {
		return getRuleFile(getRuleBase(d));
	}

	public String getStartRule(RuleFile rf, IDerivable d) {
		return attribute(d, "/ce/rule/startRule");
	}

	private String attribute(IDerivable d, String name) {
		return model == null ? null : model.getAttributeMap().getString(d, name);
	}
}
