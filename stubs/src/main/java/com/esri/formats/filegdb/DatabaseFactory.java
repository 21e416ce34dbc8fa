// Stand-in for the host application, not product code.
package com.esri.formats.filegdb;

import com.esri.filegdb.GeodatabaseException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.corebounce.io.XFile;

/** Creates and opens database readers and writers and closes them again. */
public class DatabaseFactory {
	private static final DatabaseFactory INSTANCE = new DatabaseFactory();
	private static final int MAX_NAME_LENGTH = 64;

	private final Set<DatabaseReader> open = Collections.synchronizedSet(new HashSet<>());

	public static DatabaseFactory get() {
		return INSTANCE;
	}

	public <T extends DatabaseReader> T create(XFile file, Class<T> type) throws GeodatabaseException {
		final T database;
		try {
			database = type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new GeodatabaseException("Cannot create " + type.getSimpleName(), e);
		}
		try {
			database.open(file);
		} catch (GeodatabaseException e) {
			if (database.database != null)
				database.close();
			throw e;
		}
		open.add(database);
		return database;
	}

	public void destroy(DatabaseReader database) throws GeodatabaseException {
		if (open.remove(database))
			database.close();
	}

	/** Letters, digits and underscores, starting with a letter, at most 64 characters. */
	public static String getCleanFieldName(String name) {
		String clean = name.trim().replaceAll("[^A-Za-z0-9_]", "_");
		if (!clean.isEmpty() && !Character.isLetter(clean.charAt(0)))
			clean = "F" + clean;
		return clean.length() > MAX_NAME_LENGTH ? clean.substring(0, MAX_NAME_LENGTH) : clean;
	}

	/** Letters, digits, underscores, hyphens and dots; everything else becomes an underscore. */
	public static String getCleanDatabaseName(String name) {
		return name.trim().replaceAll("[^A-Za-z0-9_.-]", "_");
	}
}
