// Stand-in for the host application, not product code.
package org.corebounce.ui;

public class WizardUtilities {
}
