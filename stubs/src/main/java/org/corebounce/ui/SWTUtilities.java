// Stand-in for the host application, not product code.
package org.corebounce.ui;

import org.eclipse.swt.graphics.Color;

public class SWTUtilities {
	public static final Color WHITE = new Color(255, 255, 255);
}
