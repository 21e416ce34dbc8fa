// Stand-in for the host application, not product code.
package org.corebounce.lib3d2;

public class C3DContext {
}
