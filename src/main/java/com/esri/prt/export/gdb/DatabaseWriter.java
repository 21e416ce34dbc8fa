package com.esri.prt.export.gdb;

import com.esri.filegdb.GeodatabaseException;
import com.esri.filegdb.IShapeBuffer;
import com.esri.filegdb.util.AbstractDatasetInfo;
import com.esri.filegdb.util.DatasetReader;
import com.esri.filegdb.util.Domain;
import com.esri.filegdb.util.FeatureClassReader;
import com.esri.filegdb.util.IDatasetInfo;
import com.esri.filegdb.util.IDatasetReader;
import com.esri.filegdb.util.IFileGDBThread;
import com.esri.filegdb.util.RelationshipClassInfo;
import com.esri.filegdb.util.TableReader;
import com.esri.formats.filegdb.DatabaseFactory;
import com.esri.formats.filegdb.DatabaseReader;
import com.esri.formats.filegdb.FileGDBImportSession;
import com.esri.formats.filegdb.IGeodatabaseDriverProvider;
import com.esri.prt.clients.ce.IAttributeObject;
import com.esri.prt.export.Activator;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEObjectAttributeMap;
import com.procedural.coords.CoordSys;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.corebounce.io.IOUtilities;
import org.corebounce.io.XFile;
import org.corebounce.rcp.Log;
import org.corebounce.threads.Exec;
import org.corebounce.util.ArrayUtilities;
import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.Bundle;
import org.w3c.dom.Document;

/**
 * Extends the reader so existing datasets, domains and the database handle are shared; datasets
 * move from the reader map to the writer map when upgraded.
 */
@SuppressWarnings("unchecked")
public class DatabaseWriter extends DatabaseReader implements IFileGDBThread, IGeodatabaseDriverProvider {
	private final static Log LOG = Activator.getDefault().log;

	private final static String ESRI_ARCGIS_WSXML_SRC_PATH = "resources/esri_arcgis_workspace_template.xml";
	
	private Map<String, DatasetReader> storedDatasetReaders = new HashMap<>(); 
	private Map<String, IDatasetWriter> writers = new HashMap<>();
	private FieldExporter fieldExporter = new FieldExporter();
	
	public FieldExporter getFieldExporter() { return this.fieldExporter; }
	
	public void makeWriteable() {
		// Runs synchronously on the geodatabase thread so every domain exists before any field
		// referencing it is written.
		FILE_GDB_DOMAIN.schedule(new Runnable() {
			@Override public void run() { try {
				// add missing domains
				Set<?> domainsInDatabase = ArrayUtilities.toSortedSet(database.getDomains());
				for (Domain domain : domains.values()) {
					// if scheduled domain not in database add to database
					if (! domainsInDatabase.contains(domain.getName())) {
						database.createDomain(domain.toXML(true));
					}
				}
			} catch (Exception e) {
				LOG.severeNoDialog(e);
			}}
		}, Exec.SYNC);
	}
	
	/**
	 * Returns the writer for the given dataset, creating it if necessary.
	 * 
	 * @param reuseExisting - if true, will try to reuse reader and writer data, 
	 * 						otherwise will forcibly overwrite existing data
	 */
	public TableWriter getTableWriter(final String datasetPath, final String alias, final boolean reuseExisting) {
		// One-element array lets the scheduled runnable hand its result back, since captured
		// locals must be final.
		final TableWriter[] writer = new TableWriter[1]; // trick to get final value from scheduled runnable execution
		final IDatasetReader existingInfo = datasets.get(datasetPath);

		// reader exists
		if (existingInfo != null) {
			assert(existingInfo instanceof TableReader);
			// A dataset path is held either as a reader or as a writer, never both.
			assert(!writers.containsKey(datasetPath));
			
			// delete existing dataset
			if (!reuseExisting) {
				// Synchronous deletion makes sure the old dataset is gone before a new writer for
				// the same path is created below.
				FILE_GDB_DOMAIN.schedule(new Runnable() {
					@Override public void run() {
						try {
							database.delete(datasetPath, existingInfo.getType().toString());
						} catch (GeodatabaseException e) {
							LOG.severe("failed to delete dataset", e);
						}
					}
				}, Exec.SYNC);
				// remove from reader list
				datasets.remove(datasetPath);
			}
			
			// reuse existing reader
			else {
				writer[0] = new TableWriter((TableReader) existingInfo); // upgrade to TableWriter
				// Moving the entry from datasets to writers keeps the path in exactly one of the
				// two maps.
				datasets.remove(datasetPath); // remove from reader list 
				writers.put(datasetPath, writer[0]); // add to writer list
			}
		}
		
		if (writer[0] == null) {
			writer[0] = (TableWriter) writers.get(datasetPath);
			if (writer[0] == null) {
				// New writers are constructed on the geodatabase thread; SYNC makes writer[0] set
				// once schedule returns.
				FILE_GDB_DOMAIN.schedule(new Runnable() {
					@Override public void run() {
						writer[0] = new TableWriter(datasetPath, alias, null);
					}
				}, Exec.SYNC);
				writers.put(datasetPath, writer[0]);
			}
		}
		
		return writer[0];
	}
	
	/**
	 * Returns the writer for the given feature class, creating it if necessary.
	 * 
	 * The strategy is used as a basis for deletion; if REPLACE then assumes if a previous 
	 * reader exists that it should be deleted.
	 */
	public FeatureClassWriter getFeatureClassWriter(final String datasetPath, final String alias, final String fieldExporterKey, IShapeBuffer.ShapeTypeE shapeType, 
			final CoordSys sys, IFileGDBEncoderKeys.FeatureStrategy strategy, final FeatureClassWriter.FeatureSource source) {
		FeatureClassWriter writer[] = new FeatureClassWriter[1];
		final IDatasetReader existingInfo = datasets.get(datasetPath);
		final boolean readerExists = (existingInfo != null);
		
		// force strategy replace if no reader exists
		strategy = (readerExists) ? strategy : IFileGDBEncoderKeys.FeatureStrategy.REPLACE;

		// reader exists
		if (readerExists) {
			assert(existingInfo instanceof FeatureClassReader);
			assert(!writers.containsKey(datasetPath));
			
			// delete existing dataset
			if (strategy == IFileGDBEncoderKeys.FeatureStrategy.REPLACE) {
				FILE_GDB_DOMAIN.schedule(new Runnable() {
					@Override public void run() {
						try {
							database.delete(datasetPath, existingInfo.getType().toString());
						} catch (GeodatabaseException e) {
							LOG.severe("failed to delete dataset", e);
						}
					}
				}, Exec.SYNC);
				// remove from reader list
				datasets.remove(datasetPath);
			}
			
			// reuse existing reader
			else {
				writer[0] = new FeatureClassWriter((FeatureClassReader) existingInfo, source, fieldExporterKey, strategy); // upgrade to FeatureClassWriter
				datasets.remove(datasetPath); // remove from reader list 
				writers.put(datasetPath, writer[0]); // add to writer list
			}
		}
		if (writer[0] == null) {
			IDatasetWriter existingWriter = writers.get(datasetPath);
			
			// if previous writer (TableWriter) exists try to upgrade it to FeatureClassWriter
			if (! (existingWriter instanceof FeatureClassWriter)) {
				if (existingWriter instanceof TableWriter) {
					writer[0] = new FeatureClassWriter((TableWriter) existingWriter, sys, shapeType, source, strategy);
					writers.put(datasetPath, writer[0]);
				}
			}
			else writer[0] = (FeatureClassWriter) existingWriter;
			
			// create new writer
			if (writer[0] == null) {
				// Unlike getTableWriter, this constructor runs on the calling thread, not on the
				// geodatabase thread.
				writer[0] = new FeatureClassWriter(datasetPath, alias, fieldExporterKey, sys, shapeType, source, strategy);
				writers.put(datasetPath, writer[0]);
			}
		}
		
		return writer[0];
	}
	
	
	public DatasetReader getStoredDatasetReader(final CEModel model, IAttributeObject attributeObject, String datasetPath) {
		DatasetReader reader = storedDatasetReaders.get(datasetPath);
		// Readers are cached per dataset path, including a null result, which is stored and looked
		// up again on the next call.
		if (reader == null) {
			reader = FileGDBImportSession.getStoredDatasetReader(model, attributeObject, datasetPath);
			storedDatasetReaders.put(datasetPath, reader);
		}
		return reader;
	}
	
	public IShapeBuffer.ShapeTypeE getStoredDatasetShapeType(final CEModel model, IAttributeObject attributeObject) {
		final CEObjectAttributeMap attributeMap = model.getAttributeMap();
		String datasetID = FileGDBImportSession.getDatasetID(attributeMap, attributeObject);
		if (datasetID == null) return null;
		
		String datasetPath = FileGDBImportSession.getDatasetPath(datasetID);
		return getStoredDatasetShapeType(model, attributeObject, datasetPath);
	}
	
	public IShapeBuffer.ShapeTypeE getStoredDatasetShapeType(final CEModel model, IAttributeObject attributeObject, String datasetPath) {
		DatasetReader storedDatasetReader = getStoredDatasetReader(model, attributeObject, datasetPath);
		// Non-feature-class readers, including a null reader, report shapeNull instead of failing.
		if (storedDatasetReader instanceof FeatureClassReader) {
			return ((FeatureClassReader) storedDatasetReader).getShapeType();
		}
		return IShapeBuffer.ShapeTypeE.shapeNull;
	}
	
	/**
	 * @return the alias or the dataset name if structure doesn't exist
	 */
	public String getStoredDatasetAlias(CEModel model, IAttributeObject attributeObject, String datasetPath) {
		DatasetReader storedDatasetReader = getStoredDatasetReader(model, attributeObject, datasetPath);
		if (storedDatasetReader instanceof FeatureClassReader) {
			return ((FeatureClassReader) storedDatasetReader).getAlias();
		}
		else {
			// Falls back to the dataset name taken from the path when the stored reader is not a
			// feature class.
			return AbstractDatasetInfo.getName(datasetPath);
		}
	}
	
	public Domain getDomain(CEModel model, String workspacePath, String domainName) {
		Domain domain = domains.get(domainName);
		// Domains are loaded lazily from the import session's XML and cached by name.
		if (domain == null) {
			Map<String, String> domainXML = FileGDBImportSession.getDomainXML(model, FileGDBImportSession.getSessionID(workspacePath));
			if (domainXML != null) {
				try {
					String xml = domainXML.get(domainName);
					domain = new Domain(xml);
				}
				catch (Exception e) {
					LOG.severeNoDialog(e);
				}
				// Caches the domain even if parsing failed, so a broken definition is stored as
				// null and looked up again on the next call.
				domains.put(domainName, domain);
			}
		}
		return domain;
	}

	/**
	 * Collects every loaded table or feature class that has a relationship pointing at
	 * destinationPath; each source appears once.
	 */
	public Set<IDatasetInfo> getExistingRelationshipSources(String destinationPath) {
		Set<IDatasetInfo> ret = new HashSet<IDatasetInfo>();
		// foreach dataset reader
		for (IDatasetReader fcReader : datasets.values()) {
			// skip datasets that are neither feature classes nor tables
			if (!(fcReader instanceof FeatureClassReader) && !(fcReader instanceof TableReader)) continue;
			// skip no relationships
			if (fcReader.getRelationships() == null) continue;
			// foreach relationship in feature class
			for (RelationshipClassInfo relInfo : fcReader.getRelationships()) {
				// if relationship link dataset path equals destinationPath
				if (relInfo.getDestinationDatasetPath().equals(destinationPath)) {
					ret.add(fcReader);
				}
			}
		}
		return ret;
	}
	
	/**
	 * Writes an ArcGIS workspace XML containing the relationship classes encountered by the given dispatchers.
	 */
	public void createWorkspaceXML(File fileGDB, Collection<DatasetDispatcher> relationshipClassesToWrite) {
		// LinkedHashMap and LinkedHashSet keep the dispatcher order and drop duplicate
		// relationships per primary dataset.
		Map<String, Collection<RelationshipClassInfo>> datasetsToRelationships = new LinkedHashMap<String, Collection<RelationshipClassInfo>>();
		for (DatasetDispatcher dDisp : relationshipClassesToWrite) {
			for (RelationshipClassInfo relInfo : dDisp.getEncounteredRelationships()) {
				Collection<RelationshipClassInfo> relInfos = datasetsToRelationships.get(dDisp.getPrimaryDatasetPath());
				if (relInfos == null) {
					relInfos = new LinkedHashSet<RelationshipClassInfo>();
					datasetsToRelationships.put(dDisp.getPrimaryDatasetPath(), relInfos);
				}
				relInfos.add(relInfo);
			}
		}
		
		// no relationship classes to write 
		if (datasetsToRelationships.isEmpty()) return;
		
		// load template workspace xml for ESRI ArcGIS
		final Bundle bundle = Activator.getDefault().getBundle();
		Document wsxmlDoc = null;
		try {
			URL wsxmlSrc = bundle.getEntry(ESRI_ARCGIS_WSXML_SRC_PATH);
			URL wsxmlBinary = FileLocator.toFileURL(wsxmlSrc);
			// The template is resolved to a real file URL because the bundle entry may sit inside
			// a packaged archive.
			wsxmlDoc = FileGDBSchemaGenerator.getXMLDocument(IOUtilities.readFully(new File(wsxmlBinary.getFile())));
		}
		catch(IOException e) {
			LOG.severeNoDialog("Failed to get ArcGIS workspace XML template. Cannot write relationship classes.", e);
			return;
		}

		// create relationship class elements in workspace xml
		for (Map.Entry<String, Collection<RelationshipClassInfo>> entry : datasetsToRelationships.entrySet()) {
			for (RelationshipClassInfo relInfo : entry.getValue()) {
				FileGDBSchemaGenerator.createRelationshipClassDefinition(entry.getKey(), relInfo, wsxmlDoc);
			}
		}
		
		// write ArcGIS workspace xml
		// Writes to the fileGDB argument itself, overwriting any file already at that path.
		try (BufferedWriter wsxmlWriter = new BufferedWriter(new FileWriter(fileGDB))) {
			FileGDBSchemaGenerator.writeXML(wsxmlDoc, wsxmlWriter);
		}
		catch (Exception e) {
			LOG.severeNoDialog("Failed to write ArcGIS workspace XML with relationship classes.", e);
			return;
		}
	}

	protected void open(final XFile gdbFile) throws GeodatabaseException {
		if (database != null) throw new GeodatabaseException("development message: internal database member is not null");
		// Only directories ending in .gdb are accepted, and each instance can be opened only once.
		if (!gdbFile.getName().endsWith(".gdb")) throw new GeodatabaseException("development message: gdbFile must end with .gdb extension.");
		
		// gdb doesn't exist create local gdb
		if (! gdbFile.exists()) {
			// Parent directories are created first so the driver can create the new geodatabase at
			// that path.
			gdbFile.getParentFile().mkdirs();
			database = DRIVER.createGeodatabase(XFile.getFile(gdbFile));
		}
		// open existing gdb
		else {
			database = DRIVER.openGeodatabase(XFile.getFile(gdbFile), true);
			// Existing datasets and domains are loaded so later writer lookups can reuse or
			// replace them.
			read();
		}
		name = gdbFile.getName();
	}

	public void writeFeature(IDatasetWriter writer, FeatureClassWriter.FeatureSource source, int gridID, int shapeID, byte[] shapeBuffer) throws GeodatabaseException {
		writer.writeFeature(database, source, gridID, shapeID, shapeBuffer, fieldExporter);
	}
	
	public void flush() {
		FILE_GDB_DOMAIN.schedule(new Runnable() {
			@Override public void run() {
				// Flushes every active writer on the geodatabase thread; one failing writer is
				// logged and the rest are still flushed.
				for (IDatasetWriter writer : writers.values()) {
					try {
						writer.flush(database, fieldExporter);
					} catch (GeodatabaseException e) {
						LOG.severeNoDialog(e);
					}
				}
			}
		}, Exec.SYNC);
	}
	
	@Override protected void close() throws GeodatabaseException {
		assert(database != null);
		
		try { 
			// close writer objects
			for (IDatasetWriter writer : writers.values()) writer.close(database);
		}
		catch (GeodatabaseException e) {
			LOG.severeNoDialog("Exception while closing file geodatabase dataset writers", e);
			throw e;
		}
		finally { 
			super.close();
		}
	}


	public static DatabaseWriter create(XFile file) throws GeodatabaseException {
		// Construction goes through the factory so instances are registered and later released by
		// destroy.
		return DatabaseFactory.get().create(file, DatabaseWriter.class);
	}

	public static void destroy(DatabaseWriter database) throws GeodatabaseException {
		DatabaseFactory.get().destroy(database);
	}
	
}
