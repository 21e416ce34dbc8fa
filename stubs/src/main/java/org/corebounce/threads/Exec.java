// Stand-in for the host application, not product code.
package org.corebounce.threads;

public enum Exec {
	SYNC, ASYNC
}
