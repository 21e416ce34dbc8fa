// Stand-in for the host application, not product code.
package org.corebounce.ui;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.events.VerifyListener;

public class WizardUtilities {
	public static boolean validatorCheck(WizardPage page, String label, String value, VerifyListener[] verifiers) {
		for (VerifyListener verifier : verifiers) {
			final String error = verifier instanceof InputVerifiers.TextVerifier ? ((InputVerifiers.TextVerifier) verifier).check(value) : null;
			if (error != null) {
				if (page != null)
					page.setErrorMessage(label + ": " + error);
				return false;
			}
		}
		return true;
	}

	public static void updateStatus(WizardPage page, boolean[] checks) {
		boolean ok = true;
		for (boolean check : checks)
			ok &= check;
		if (page != null) {
			if (ok)
				page.setErrorMessage(null);
			page.setPageComplete(ok);
		}
	}
}
