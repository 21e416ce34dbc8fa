/*
 * Generation context that can force chosen start objects onto the CE library rule file, with a
 * given start rule. For a derivable found in forcedLibRules, the rule base becomes the library
 * file's path, the rule file is looked up from that base, and the start rule comes from the map.
 * Every other derivable uses the base class behavior.
 */
package com.esri.prt.export;

import com.esri.cgac.AbstractRuleFileInfo;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.RuleFile;
import com.procedural.cemodel.CEModel;
import com.procedural.cga.CEModelGenerateContext;
import com.procedural.lang.cga.CELibProjectNature;

import java.util.Collection;
import java.util.Map;

import org.corebounce.util.TextUtilities;

public class PRTModelExportGenerateContext extends CEModelGenerateContext {

/**
 * Maps each forced derivable to its start rule.
 */
protected Map<IDerivable, String> forcedLibRules;
	
	protected AbstractRuleFileInfo.CGAEntry identityRule;
	
	public PRTModelExportGenerateContext(CEModel model, Collection<IDerivable> startObjects, Map<IDerivable, String> forcedLibRules) {
		super(model, startObjects);
		this.forcedLibRules = forcedLibRules;
	}

	public String getRuleBase(IDerivable d) {
		// Checks only whether the key is present; a key mapped to null still forces the library
		// rule file.
		if (forcedLibRules.containsKey(d)) {
			return TextUtilities.toString(CELibProjectNature.getCELibRuleFile().getFullPath());	
		}
		return super.getRuleBase(d);
	}
	
	public RuleFile getRuleFile(IDerivable d) {
		if (forcedLibRules.containsKey(d)) {
			// Looks the rule file up by the library path from getRuleBase, not by the derivable.
			return super.getRuleFile(getRuleBase(d));
		}
		return super.getRuleFile(d);
	}
	
	public String getStartRule(RuleFile rf, IDerivable d) {
		String sr = forcedLibRules.get(d);
		// A forced derivable whose map value is null falls back to the inherited start rule, while
		// still using the library rule file.
		if (sr != null) {
			return sr;
		}
		return super.getStartRule(rf, d);
	}

}
