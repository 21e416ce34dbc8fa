// Stand-in for the host application, not product code.
package org.corebounce.threads;

public class EXE {
	public abstract static class SYNC<T> implements Runnable {
		public SYNC(ExecDomain domain) {
			domain.schedule(this, Exec.SYNC);
		}
	}

	public abstract static class ASYNC<T> implements Runnable {
		public ASYNC(ExecDomain domain) {
			domain.schedule(this, Exec.ASYNC);
		}
	}
}
