// Stand-in for the host application, not product code.
package org.corebounce.threads;

public class Exec {
}
