// Stand-in for the host application, not product code.
package org.corebounce.threads;

public class ThreadUtilities {
	public static Thread[] getAllThreads() {
		return Thread.getAllStackTraces().keySet().toArray(new Thread[0]);
	}
}
