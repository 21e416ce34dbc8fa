// Stand-in for the host application, not product code.
package org.corebounce.math;

public class Vector3Df {
}
