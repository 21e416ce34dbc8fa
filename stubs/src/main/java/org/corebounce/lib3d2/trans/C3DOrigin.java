// Stand-in for the host application, not product code.
package org.corebounce.lib3d2.trans;

public class C3DOrigin<T0> {
}
