// Stand-in for the host application, not product code.
package org.corebounce.inspectors;

public class Inspector {
}
