// Stand-in for the host application, not product code.
package org.corebounce.caf;

public @interface AdaptableField {
}
