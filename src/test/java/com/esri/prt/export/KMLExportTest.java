/*
 * Drives the KML exporter and reads back either town.kml or the town.kml entry inside town.kmz. It
 * parses the placemarks with a regex and compares their positions with coordinates projected by
 * proj4j from EPSG:32632 to WGS84. run writes a two-shape scene and stores the output folder in
 * out, which kml() later reads, so out must be set before kml() is called. The tests cover failed
 * shapes, case-insensitive name clashes, sloppy placement, memory-budget granularity, compression,
 * existing files and presets.
 */
package com.esri.prt.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

import com.esri.prt.clients.ce.CEClient;
import com.esri.prt.clients.ce.CEClientException;

import example.ExportExample;

class KMLExportTest {

	private static final String CS = "cs EPSG 32632 1.0", LAYER = "layer Buildings";
	/**
	 * Lot1 is a 10 m square centred at 500005,5000005, and Lot3 below is a 20 m square centred at
	 * 500110,5000110.
	 */
	private static final String LOT1 = "shape Lot1 500000,5000000 500010,5000000 500010,5000010 500000,5000010 height=12";
	private static final String LOT3 = "shape Lot3 500100,5000100 500120,5000100 500120,5000120 500100,5000120 height=5";

	@TempDir
	Path dir;

	private File out;

	/**
	 * The returned result is not checked, so problems only show up as thrown exceptions or missing
	 * output. Each call rewrites the same scene.
	 */
	private void run(String... args) throws Throwable {
		File scene = TestScenes.scene(dir, "town", CS, LAYER, LOT1, LOT3);
		out = Files.createDirectories(dir.resolve("out")).toFile();
		List<String> all = new ArrayList<String>(Arrays.asList(scene.getPath(), "kml", "Output Path=" + out));
		all.addAll(Arrays.asList(args));
		ExportExample.run(all.toArray(new String[0]));
	}

	private String kml() throws Exception {
		// The loose KML is read when it exists; otherwise the helper falls back to the compressed
		// archive.
		if (new File(out, "town.kml").exists())
			return TestScenes.read(new File(out, "town.kml"));
		try (ZipFile zip = new ZipFile(new File(out, "town.kmz"))) {
			return new String(zip.getInputStream(zip.getEntry("town.kml")).readAllBytes(), "UTF-8");
		}
	}

	/** The placemarks' name, longitude, latitude, heading, altitude mode and link. */
	private static List<String[]> placemarks(String kml) {
		// Each placemark must list name, altitudeMode, longitude, latitude, heading and href in
		// that order. DOTALL lets the reluctant gaps span lines.
		Matcher m = Pattern.compile("<Placemark>\\s*<name>(.*?)</name>.*?<altitudeMode>(.*?)</altitudeMode>.*?<longitude>(.*?)</longitude>\\s*<latitude>(.*?)</latitude>"
				+ ".*?<heading>(.*?)</heading>.*?<href>(.*?)</href>", Pattern.DOTALL).matcher(kml);
		List<String[]> result = new ArrayList<String[]>();
		while (m.find())
			result.add(new String[] { m.group(1), m.group(3), m.group(4), m.group(5), m.group(2), m.group(6) });
		return result;
	}

	private static double[] lonLat(double easting, double northing) {
		CRSFactory crs = new CRSFactory();
		// The result's x is longitude and y is latitude, in degrees.
		ProjCoordinate p = new CoordinateTransformFactory().createTransform(crs.createFromName("EPSG:32632"), crs.createFromName("EPSG:4326"))
				.transform(new ProjCoordinate(easting, northing), new ProjCoordinate());
		return new double[] { p.x, p.y };
	}

	private static void assertAt(String[] placemark, double[] lonLat) {
		assertEquals(lonLat[0], Double.parseDouble(placemark[1]), 1e-9, placemark[0]);
		assertEquals(lonLat[1], Double.parseDouble(placemark[2]), 1e-9, placemark[0]);
	}

	@Test
	void placemarkPerGeneratedShapeAtItsBottomCentreWithoutFailedShapesOrTerrain() throws Throwable {
		// Three placemarks are expected: Lot1, Lot3 and lot3. Lot2's rule fails, and Ground yields
		// none even with TERRAIN_ALL.
		File scene = TestScenes.scene(dir, "town", CS, LAYER, LOT1, "shape Lot2 500020,5000000 500030,5000000 500030,5000010 500020,5000010 error=rule failed",
				LOT3, "shape lot3 500200,5000000 500210,5000000 500210,5000010 500200,5000010", "terrain Ground");
		out = Files.createDirectories(dir.resolve("out")).toFile();
		// the failed shape's error ends the export after everything else is written
		Throwable t = assertThrows(Throwable.class, () -> ExportExample.run(scene.getPath(), "kml", "Output Path=" + out, "Compression=false",
				"Altitude Mode=ABSOLUTE", "Heading Correction=HEADING180", "Terrain Layers=TERRAIN_ALL", "Script=s.py"));
		assertEquals(CEClient.Status.STATUS_NOT_ALL_IS_GENERATED, assertInstanceOf(CEClientException.class, t).getStatus());
		List<String[]> p = placemarks(kml());
		assertEquals(3, p.size(), kml());
		// Index 3 is heading, 4 is altitude mode and 5 is the model link. HEADING180 gives 180.0.
		assertEquals(Arrays.asList("Lot1", "180.0", "absolute", "town.kml-files/town_Lot1.dae"), Arrays.asList(p.get(0)[0], p.get(0)[3], p.get(0)[4], p.get(0)[5]));
		assertAt(p.get(0), lonLat(500005, 5000005));
		assertAt(p.get(1), lonLat(500110, 5000110));
		// names are kept unique without regard to case
		assertEquals("town.kml-files/town_lot3_1.dae", p.get(2)[5]);
		String[] models = new File(out, "town.kml-files").list();
		Arrays.sort(models);
		assertEquals(Arrays.asList("town_Lot1.dae", "town_Lot3.dae", "town_lot3_1.dae"), Arrays.asList(models));
		// Vertices are relative to the bottom centre. The corner 500000,5000000 lies 5 m west and
		// 5 m south of the centre, giving x = -5 and z = 5, because z runs opposite to north.
		assertTrue(TestScenes.read(new File(out, "town.kml-files/town_Lot1.dae")).contains("v -5 0 5\n"));
		// the extension's done() writes the log before the error is thrown, with the settings added once the job is created
		String log = TestScenes.read(new File(out, "town.log"));
		// The regex also fixes the order in which the settings appear in the log.
		assertTrue(log.contains("rule failed") && log.matches("(?s).*Altitude Mode: absolute.*Compression: false.*Heading Correction: Correct by 180.*script: s.py.*"), log);
	}

	@Test
	void sloppyLocationsPlaceLaterPlacemarksFromTheFirstByMetres() throws Throwable {
		run("Placemark Locations=SLOPPY");
		List<String[]> p = placemarks(kml());
		double lon = Double.parseDouble(p.get(0)[1]), lat = Double.parseDouble(p.get(0)[2]);
		assertAt(p.get(0), lonLat(500005, 5000005));
		double circumference = 2 * Math.PI * 6378137.0;
		// Lot3's centre lies 105 m east and 105 m north of Lot1's centre (500110 - 500005). A
		// metre is 360/circumference degrees of latitude, and that value divided by cos(lat) in
		// longitude, using the 6378137 m equatorial radius.
		assertAt(p.get(1), new double[] { lon + 105 * 360 / (circumference * Math.cos(Math.toRadians(lat))), lat + 105 * 360 / circumference });
	}

	@Test
	void memoryBudgetWritesOneModelSetAndOnePlacemarkAtTheCommonCentroid() throws Throwable {
		// One placemark named "models" sits at the centre of the combined extent: x from 500000 to
		// 500120 and y from 5000000 to 5000120 give 500060,5000060.
		run("fileGranularity=MEMORY_BUDGET");
		List<String[]> p = placemarks(kml());
		assertEquals(1, p.size());
		assertEquals("models", p.get(0)[0]);
		assertEquals("town.kml-files/town.dae", p.get(0)[5]);
		assertAt(p.get(0), lonLat(500060, 5000060));
		try (ZipFile zip = new ZipFile(new File(out, "town.kmz"))) {
			String dae = new String(zip.getInputStream(zip.getEntry("town.kml-files/town.dae")).readAllBytes(), "UTF-8");
			// The offset moves the shared centre to the origin. The northing shows up positive in
			// z for the same reason the Lot1 vertex has z = 5.
			assertTrue(dae.contains("globalOffset = [-500060.0, -0.0, 5000060.0]") && dae.contains("o Lot1") && dae.contains("o Lot3"), dae);
		}
	}

	@Test
	void compressionZipsAndRemovesTheFilesAndTheLogListsTheModels() throws Throwable {
		// With no Compression argument the output is compressed, so the archive must exist and the
		// loose files must be gone.
		run();
		try (ZipFile zip = new ZipFile(new File(out, "town.kmz"))) {
			for (String entry : new String[] { "town.kml", "town.kml-files/", "town.kml-files/town_Lot1.dae", "town.kml-files/town_Lot3.dae" })
				assertTrue(zip.getEntry(entry) != null, entry);
		}
		assertFalse(new File(out, "town.kml").exists() || new File(out, "town.kml-files").exists());
		String log = TestScenes.read(new File(out, "town.log"));
		assertTrue(log.matches("(?s).*'town.kmz':.*Referenced Files.*town_Lot1.dae.*town_Lot3.dae.*"), log);
		// The log is deleted first so that its absence after the next run proves Write Log=false
		// took effect.
		assertTrue(new File(out, "town.log").delete());
		run("Write Log=false");
		assertFalse(new File(out, "town.log").exists());
	}

	@Test
	void existingFilesSkipKeepsAndOverwriteReplacesTheKmlAndKmz() throws Throwable {
		out = Files.createDirectories(dir.resolve("out")).toFile();
		// The "old" files let the checks tell kept output from rewritten output.
		Files.write(new File(out, "town.kmz").toPath(), "old".getBytes());
		Files.write(new File(out, "town.kml").toPath(), "old".getBytes());
		run("existingFiles=SKIP", "Compression=false");
		assertEquals("old", TestScenes.read(new File(out, "town.kml")));
		run("existingFiles=SKIP");
		assertEquals("old", TestScenes.read(new File(out, "town.kmz")));
		run("existingFiles=OVERWRITE");
		// OVERWRITE replaces the archive with a real export that has one placemark per shape: Lot1
		// and Lot3.
		assertEquals(2, placemarks(kml()).size());
	}

	@Test
	void presetsSetHeadingCompressionAndGranularity() throws Throwable {
		// Each row holds the preset name, the expected heading, the expected placemark count and
		// the mesh granularity in the log. Only the SketchUp preset merges the shapes into one
		// placemark.
		String[][] expect = { { I18N.CITYENGINE_DEFAULTS.value(), "0.0", "2", "AS_GENERATED" }, { I18N.ARCGIS_EARTH_COMPATIBILITY.value(), "0.0", "2", "AS_GENERATED" },
				{ I18N.GOOGLE_EARTH_COMPATIBILITY.value(), "180.0", "2", "PER_MATERIAL" }, { I18N.SKETCHUP_COMPATIBILITY.value(), "0.0", "1", "PER_MATERIAL" } };
		for (String[] e : expect) {
			run("--preset", e[0]);
			List<String[]> p = placemarks(kml());
			assertEquals(e[1], p.get(0)[3], e[0]);
			assertEquals(Integer.parseInt(e[2]), p.size(), e[0]);
			assertTrue(TestScenes.read(new File(out, "town.log")).contains("meshGranularity: " + e[3]), e[0]);
			// Each preset checked here leaves no loose KML, so its output was compressed.
			assertFalse(new File(out, "town.kml").exists(), e[0]);
		}
	}
}
