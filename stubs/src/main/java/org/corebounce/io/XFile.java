// Stand-in for the host application, not product code.
package org.corebounce.io;

public class XFile {
}
