// Stand-in for the host application, not product code.
package org.corebounce.rcp;

public class Log {
}
