// Stand-in for the host application, not product code.
package org.corebounce.editors;

public class EditorUtilities {
}
