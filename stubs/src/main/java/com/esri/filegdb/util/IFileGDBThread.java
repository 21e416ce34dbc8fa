// Stand-in for the host application, not product code.
package com.esri.filegdb.util;

import org.corebounce.threads.ExecDomain;

/** All geodatabase access goes through this domain, one task at a time. */
public interface IFileGDBThread {
	ExecDomain FILE_GDB_DOMAIN = new ExecDomain("FileGDB");
}
