/*
 * Exports scenes with the ShapeBufferEncoder into a folder geodatabase and reads the result back
 * from its files. Each dataset is a tab-separated .txt with a header line, plus an optional .xml
 * definition. The tests check which feature classes are created and how per-layer settings change
 * a later run into the same folder. They also check which settings-page messages refuse an export,
 * and how imported domains, related tables and relationship classes are written. Every test has
 * its own temp folder; repeated exports into the same out folder meet the database written by
 * earlier runs.
 */
package com.esri.prt.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import example.ExportExample;

class GeodatabaseExportTest {

	private static final String GDB = "com.esri.prt.codecs.ShapeBufferEncoder";
	/**
	 * Suffix of the class that holds a layer's generated models; it sits beside the class of start
	 * shapes that bears the layer's own name.
	 */
	private static final String MP = "_ProcedurallyGeneratedMultipatches";
	/**
	 * Scene lines for a lot layer backed by an imported geodatabase: a coordinate system, a coded
	 * LandUse domain, the Lots dataset definition, and a one-to-one relationship to an Owners
	 * table keyed by lotid and LotID. Two shapes follow whose Owners.name attributes fill the
	 * related table.
	 */
	private static final String[] LOTS = { "cs EPSG 32632 1.0", "import parcels.gdb", "domain LandUse res=Residential off=Office", "layer Lots",
			"dataset \\Lots shapePolygonZ landuse:String:LandUse lotid:Double", "relationship LotOwners \\Owners lotid LotID ONE_TO_ONE",
			"shape Lot1 0,0 10,0 10,10 0,10 height=12 landuse=res lotid=7 Owners.name=Alice",
			"shape Lot2 20,0 30,0 30,10 20,10 height=8 landuse=off lotid=8 Owners.name=Bob" };

	@TempDir
	Path dir;

	/**
	 * Files.createDirectories keeps an existing folder, so a second export into the same out name
	 * writes into the database left by the first.
	 */
	private ExportExample.Result export(String name, String[] scene, String out, String... args) throws Throwable {
		File file = TestScenes.scene(dir, name, scene);
		List<String> all = new ArrayList<String>(Arrays.asList(file.getPath(), GDB, "Output Path=" + Files.createDirectories(dir.resolve(out))));
		all.addAll(Arrays.asList(args));
		return ExportExample.run(all.toArray(new String[0]));
	}

	/**
	 * Tests pass the scene name here, since that is the geodatabase's name in these exports.
	 */
	private File gdb(String out, String name) {
		return dir.resolve(out).resolve(name + ".gdb").toFile();
	}

	/** The dataset names of the folder database and its other files. */
	private TreeSet<String> contents(File gdb) {
		TreeSet<String> names = new TreeSet<String>();
		for (String f : gdb.list())
			names.add(f.replaceAll("\\.(xml|txt)$", ""));
		return names;
	}

	/** The rows of a dataset as read back from the folder database, by field name. */
	private List<Map<String, String>> rows(File gdb, String dataset) throws Exception {
		List<String> lines = Files.readAllLines(new File(gdb, dataset + ".txt").toPath());
		String[] header = lines.get(0).split("\t");
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (String line : lines.subList(1, lines.size())) {
			Map<String, String> row = new LinkedHashMap<String, String>();
			// The -1 limit keeps trailing empty cells, so every header column gets a cell even
			// when the last field is empty.
			String[] cells = line.split("\t", -1);
			for (int i = 0; i < header.length; i++)
				row.put(header[i], cells[i]);
			rows.add(row);
		}
		return rows;
	}

	@Test
	void newDatabaseGetsShapeAndModelClassesWithAttributeFieldsReportsAndLog() throws Throwable {
		ExportExample.Result r = export("town", new String[] { TestScenes.TWO_LAYERS }, "out");
		assertNull(r.error);
		File gdb = gdb("out", "town");
		assertEquals(new TreeSet<String>(Arrays.asList("Buildings", "Buildings" + MP, "Parks", "Parks" + MP)), contents(gdb));
		List<Map<String, String>> shapes = rows(gdb, "Buildings"), models = rows(gdb, "Buildings" + MP);
		assertEquals(Arrays.asList("OBJECTID", "Shape", "landuse", "height"), new ArrayList<String>(shapes.get(0).keySet()));
		assertEquals(2, shapes.size());
		assertEquals("residential", shapes.get(0).get("landuse"));
		assertEquals("4.0", models.get(0).get("floors"));
		assertEquals(1, rows(gdb, "Parks" + MP).size());
		assertTrue(Files.readString(dir.resolve("out/town.log")).contains("Geodatabase Name: town"));
	}

	@Test
	void exportFeaturesChoosesModelClassesOrShapeClassesOfTheLayersGeometryType() throws Throwable {
		export("town", new String[] { TestScenes.TWO_LAYERS }, "models", "Export Features=Models");
		assertEquals(new TreeSet<String>(Arrays.asList("Buildings" + MP, "Parks" + MP)), contents(gdb("models", "town")));
		// Only shape classes are exported; the Buildings row's geometry type cell is set to
		// Polygon, while Parks keeps its own setting.
		export("town", new String[] { TestScenes.TWO_LAYERS }, "shapes", "Export Features=Shapes", "@Buildings:Geometry Type (for Shapes)=Polygon");
		File gdb = gdb("shapes", "town");
		assertEquals(new TreeSet<String>(Arrays.asList("Buildings", "Parks")), contents(gdb));
		// shape type code of the buffer: 0x13 polygon Z, 0x36 general multipatch
		assertTrue(rows(gdb, "Buildings").get(0).get("Shape").startsWith("13"));
		assertTrue(rows(gdb, "Parks").get(0).get("Shape").startsWith("36"));
	}

	@Test
	void layerNameAndWriteStrategiesDecideWhatASecondRunDoes() throws Throwable {
		String[] scene = { TestScenes.TWO_LAYERS };
		String name = "@Buildings:Layer Name=Houses";
		// Parks is not exported, and Buildings is written under the name Houses.
		assertNull(export("town", scene, "out", name, "@Parks:Export Layer=false").error);
		File gdb = gdb("out", "town");
		assertEquals(new TreeSet<String>(Arrays.asList("Houses", "Houses" + MP)), contents(gdb));
		// Update adds this run's two buildings to the two already there: 2 + 2 = 4 rows.
		export("town", scene, "out", name, "@Buildings:Write Strategy=Update");
		assertEquals(4, rows(gdb, "Houses").size());
		// Replace empties the class first, leaving only this run's 2 rows.
		export("town", scene, "out", name, "@Buildings:Write Strategy=Replace");
		assertEquals(2, rows(gdb, "Houses").size());
		// Update Geometry adds two rows without attributes: rows 0 and 1 keep their values, while
		// new rows 2 and 3 read \N, the null marker.
		export("town", scene, "out", name, "@Buildings:Write Strategy=Update Geometry");
		List<Map<String, String>> houses = rows(gdb, "Houses");
		assertEquals(Arrays.asList("residential", "\\N", "\\N"), Arrays.asList(houses.get(0).get("landuse"), houses.get(2).get("landuse"), houses.get(3).get("height")));
		export("town", scene, "out", name, "@Buildings:Feature Granularity=FEATURE_PER_LEAF_SHAPE", "@Buildings:Write Strategy=Update");
		assertEquals(2, rows(gdb, "Houses").size());
	}

	@Test
	void refusalsUseTheBundleTexts() throws Throwable {
		// Each refusal is compared with the localized message the page shows; for the empty name,
		// the field label is passed into the text.
		assertEquals(I18N.EEO_S_GDB_NAME_MUST_NOT_BE_EMPTY.value("Geodatabase Name"), export("lots", LOTS, "out", "Geodatabase Name=").error);
		assertEquals(I18N.NEED_AT_LEAST_ONE_ENABLED_LAYER_FEATURE_CLASS.value(), export("lots", LOTS, "out", "@Lots:Export Layer=false").error);
		// A valid run creates lots.gdb, so the next two checks meet an existing database.
		assertNull(export("lots", LOTS, "out").error);
		// Renaming the layer to Owners points it at the related table, which is not a feature
		// class.
		assertEquals(I18N.THE_EXISTING_DATASET_targetPath_IS_NOT_A_FEATURE_CLASS_AND_CAN_ONLY_BE_REPLACED_NOT_UPDATED.value("\\Owners"),
				export("lots", LOTS, "out", "@Lots:Layer Name=Owners").error);
		// A lock file inside the database folder makes the database count as locked.
		File lock = new File(gdb("out", "lots"), "_gdb.1.1.lock");
		assertTrue(lock.createNewFile());
		assertEquals(I18N.THE_TARGET_GEODATABASE_EXISTS_BUT_IT_IS_LOCKED_PLEASE_UNLOCK.value(), export("lots", LOTS, "out").error);
	}

	@Test
	void importedDomainsAndRelatedTablesAreWrittenWithTheRelationshipClasses() throws Throwable {
		assertNull(export("lots", LOTS, "out").error);
		File gdb = gdb("out", "lots");
		// Besides the two lot classes, the database gets the imported domain and the related
		// Owners table.
		assertEquals(new TreeSet<String>(Arrays.asList("LandUse.domain", "Lots", "Lots" + MP, "Owners")), contents(gdb));
		assertTrue(Files.readString(new File(gdb, "Lots.xml").toPath()).contains("<DomainName>LandUse</DomainName>"));
		assertTrue(rows(gdb, "Lots").get(0).get("Shape").startsWith("13"));
		// The relationship class goes into an XML document next to the database that bears its
		// name.
		String xml = Files.readString(dir.resolve("out/lots.xml"));
		assertTrue(xml.contains("esri:DERelationshipClass") && xml.contains("<Name>LotOwners</Name>"), xml);
		// a second run replaces the related rows of the same keys
		export("lots", LOTS, "out");
		List<Map<String, String>> owners = rows(gdb, "Owners");
		assertEquals(2, owners.size());
		assertEquals(Arrays.asList("Alice", "7.0", "Bob", "8.0"), Arrays.asList(owners.get(0).get("name"), owners.get(0).get("LotID"), owners.get(1).get("name"), owners.get(1).get("LotID")));
		// a polygon class without z values gets polygon buffers too
		Path lots = gdb.toPath().resolve("Lots.xml");
		// Switching HasZ off in the stored definition turns Lots into a polygon class without z
		// values.
		Files.writeString(lots, Files.readString(lots).replace("<HasZ>true</HasZ>", "<HasZ>false</HasZ>"));
		assertNull(export("lots", LOTS, "out").error);
		// Three runs in this test each added two lots, so index 5 is a lot written by the last
		// run.
		assertTrue(rows(gdb, "Lots").get(5).get("Shape").startsWith("13"));
	}
}
