// Stand-in for the host application, not product code.
package com.esri.filegdbapi;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.IGeodatabase;

import java.io.File;

/** Opens folder geodatabases (see FolderGeodatabase); a lock file marks an open database. */
public class Driver {
	public static boolean hasLockFiles(File gdb) {
		final String[] names = gdb.list();
		if (names != null)
			for (String name : names)
				if (name.endsWith(FolderGeodatabase.LOCK_SUFFIX))
					return true;
		return false;
	}

	public IGeodatabase createGeodatabase(File gdb) throws GeodatabaseException {
		if (gdb.exists() || !gdb.mkdir())
			throw new GeodatabaseException("Cannot create geodatabase " + gdb);
		return new FolderGeodatabase(gdb);
	}

	public IGeodatabase openGeodatabase(File gdb, boolean writeable) throws GeodatabaseException {
		if (!gdb.isDirectory())
			throw new GeodatabaseException("No geodatabase at " + gdb);
		return new FolderGeodatabase(gdb);
	}

	public void closeGeodatabase(IGeodatabase gdb) throws GeodatabaseException {
		((FolderGeodatabase) gdb).close();
	}
}
