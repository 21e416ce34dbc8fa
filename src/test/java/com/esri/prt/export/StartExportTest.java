/*
 * Covers general export behaviour with the OBJ and material encoders: the plain encoder extension,
 * the refusal of an output path that is not a directory, the export log, fields absent from the
 * material encoder, and terrain selection. out() creates the out folder on first use and returns
 * the same folder on every later call, so tests can call it both before and after a run.
 */
package com.esri.prt.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import example.ExportExample;

class StartExportTest {

	private static final String OBJ = "com.esri.prt.codecs.OBJEncoder";

	@TempDir
	Path dir;

	private File out() throws Exception {
		return Files.createDirectories(dir.resolve("out")).toFile();
	}

	@Test
	void plainEncoderWritesShapesUnderTheIdentityRuleIntoTheOutputPath() throws Throwable {
		File scene = TestScenes.scene(dir, "town", TestScenes.TWO_LAYERS);
		ExportExample.Result r = ExportExample.run(scene.getPath(), OBJ, "Output Path=" + out(), "Export Geometry=Shapes");
		assertNull(r.error);
		assertEquals(FileBasedEncoderExtension.class, ((PRTModelExportContext) r.context).getEncoderExtension().getClass());
		String obj = TestScenes.read(new File(out(), "town.obj"));
		// Splitting with -1 keeps trailing empty pieces, so the piece count minus one counts
		// occurrences. All 3 shapes use the IDENTITY rule, including the failing Lot2.
		assertEquals(3, obj.split("rule file /ESRI.lib/rules/ESRI.cga, start rule IDENTITY", -1).length - 1, obj);
		// Exporting plain shapes turns off error fallback, while the default mode checked in the
		// log test turns it on.
		assertTrue(obj.contains("errorFallback = false"), obj);
	}

	@Test
	void outputPathThatIsNoDirectoryIsRefusedWithTheBundleText() throws Throwable {
		File scene = TestScenes.scene(dir, "town", TestScenes.TWO_LAYERS);
		String missing = new File(dir.toFile(), "nowhere").getPath();
		ExportExample.Result r = ExportExample.run(scene.getPath(), OBJ, "Output Path=" + missing);
		assertEquals(I18N.INVALID_OUTPUT_PATH_generalSettings_outputPath.value(missing), r.error);
		assertTrue(r.error.startsWith("Invalid output path") && r.error.endsWith(missing), r.error);
		// A refused output path writes no files.
		assertTrue(r.files.isEmpty());
	}

	@Test
	void exportLogHoldsSettingsShapesErrorsAndFiles() throws Throwable {
		File scene = TestScenes.scene(dir, "town", TestScenes.TWO_LAYERS);
		ExportExample.run(scene.getPath(), OBJ, "Output Path=" + out());
		String log = TestScenes.read(new File(out(), "town.log"));
		assertTrue(log.contains("Export Geometry: Models with Shape Fallback"), log);
		assertTrue(log.contains("errorFallback: true"), log);
		assertTrue(log.contains("'Lot1'") && log.contains("'Park1'"), log);
		// The failing shape's rule error still reaches the log.
		assertTrue(log.contains("rule failed"), log);
		assertTrue(log.contains("'town.obj'"), log);
	}

	@Test
	void materialEncoderGetsOnlyTheOutputPathAndExports() throws Throwable {
		File scene = TestScenes.scene(dir, "town", TestScenes.TWO_LAYERS);
		ExportExample.Result r = ExportExample.run(scene.getPath(), "com.esri.prt.codecs.MaterialEncoder", "Output Path=" + out());
		assertNull(r.error);
		// The material encoder has neither the geometry nor the terrain field.
		assertNull(r.context.getFieldInfo("Export Geometry"));
		assertNull(r.context.getFieldInfo("Terrain Layers"));
		assertTrue(new File(out(), "town.mtl").isFile());
	}

	@Test
	void terrainLayersModeDecidesWhetherTheTerrainIsExported() throws Throwable {
		String[] modes = { "TERRAIN_ALL", "TERRAIN_ALL_SELECTED", "TERRAIN_ALL_VISIBLE", "TERRAIN_NONE" };
		// The Ground terrain is hidden, so it is exported by ALL and ALL_SELECTED but not by
		// ALL_VISIBLE, and NONE never exports it.
		boolean[] exported = { true, true, false, false };
		for (int i = 0; i < modes.length; i++) {
			Path sub = Files.createDirectories(dir.resolve(modes[i]));
			File scene = TestScenes.scene(sub, "town", TestScenes.TWO_LAYERS, "terrain Ground hidden");
			File outDir = Files.createDirectories(sub.resolve("out")).toFile();
			// Turning off simplification drops the SIMPLIFY suffix from the terrain's object name.
			ExportExample.run(scene.getPath(), OBJ, "Output Path=" + outDir, "Terrain Layers=" + modes[i], "Simplify Terrain Meshes=false");
			String obj = TestScenes.read(new File(outDir, "town.obj"));
			assertEquals(exported[i], obj.contains("Ground_TERRAIN_SMOOTH"), modes[i]);
			assertFalse(obj.contains("TERRAIN_SMOOTH_SIMPLIFY"), modes[i]);
		}
	}
}
