// Stand-in for the host application, not product code.
package org.corebounce.lib3d2.state;

public class C3DBookmarks {
}
