// Stand-in for the host application, not product code.
package org.corebounce.ui;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;

public class InputVerifiers {
	public abstract static class TextVerifier implements VerifyListener {
		public abstract String check(String text);

		@Override
		public void verifyText(VerifyEvent e) {
			e.doit = check(e.text) == null;
		}
	}

	public static VerifyListener nonEmpty(String message) {
		return new TextVerifier() {
			@Override
			public String check(String text) {
				return text == null || text.trim().isEmpty() ? message : null;
			}
		};
	}
}
