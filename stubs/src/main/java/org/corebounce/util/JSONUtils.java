// Stand-in for the host application, not product code.
package org.corebounce.util;

public class JSONUtils {
}
