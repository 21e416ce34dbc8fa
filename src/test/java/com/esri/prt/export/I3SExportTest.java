/*
 * Runs the I3S encoder through ExportExample.run on scenes built by TestScenes and reads back the
 * option and metadata lines written into out/city.slpk. Per-layer settings use the
 * "@Layer:Field=value" form. The engine receives each layer option as a bracketed list with one
 * entry per layer, in model order. The tests check the layer page, the hidden tree depth chosen by
 * file size, the scene coordinate system, and what happens when layers are ignored.
 */
package com.esri.prt.export;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.CEModelProvider;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.corebounce.caf.AbstractAdapter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import example.ExportExample;

class I3SExportTest {

	private static final String I3S = "com.esri.prt.codecs.I3SEncoder";

	@TempDir
	Path dir;

	/**
	 * Builds the arguments as scene path, encoder ID, output path and then the settings, so
	 * settings always start at index 3: two settings give an array of five. The helper fails the
	 * test on any reported error, so callers only ever get successful results.
	 */
	private ExportExample.Result export(Path at, String[] scene, String... settings) throws Throwable {
		File file = TestScenes.scene(at, "city", scene);
		String[] args = new String[settings.length + 3];
		args[0] = file.getPath();
		args[1] = I3S;
		// createDirectories returns the path it made, so the out folder exists before the run and
		// also becomes the setting's value.
		args[2] = "Output Path=" + Files.createDirectories(at.resolve("out"));
		System.arraycopy(settings, 0, args, 3, settings.length);
		ExportExample.Result r = ExportExample.run(args);
		assertNull(r.error);
		return r;
	}

	/**
	 * Reads the package named after the scene, so it only fits scenes named "city" whose output
	 * went to at/out.
	 */
	private static String slpk(Path at) throws Exception {
		return TestScenes.read(at.resolve("out").resolve("city.slpk").toFile());
	}

	@Test
	void layerPageHasTheShapeLayersAndItsCellsReachTheEngineWithEachShapesLayer() throws Throwable {
		// The terrain and panorama lines check that neither becomes a layer row. Buildings gets a
		// granularity override, and Parks gets culling and the display name Green.
		ExportExample.Result r = export(dir, new String[] { TestScenes.TWO_LAYERS, "terrain Ground", "panorama Sky sky.jpg sky_refl.png" },
				"@Buildings:Feature Granularity=FEATURE_PER_LEAF_SHAPE", "@Parks:Backface Culling=true", "@Parks:Layer Name=Green");
		PRTModelExportContext ctx = (PRTModelExportContext) r.context;
		assertEquals(List.of("Buildings", "Parks"), ctx.getLayerContextList().stream().map(c -> c.getLayer().getLabel()).collect(Collectors.toList()));
		assertArrayEquals(new String[] { "Layer Name", "Feature Granularity", "Backface Culling" }, ctx.getLayerContextFactory().getColumnLabels());

		List<CELayer> layers = CEModelProvider.getDefault().getCurrentModel().getLayers();
		// Index 0 is Buildings and index 1 is Parks, following the two layer lines of TWO_LAYERS.
		String buildings = layers.get(0).getUUIDString(), parks = layers.get(1).getUUIDString();
		String out = slpk(dir);
		assertEquals("[" + buildings + ", " + parks + "]", TestScenes.option(out, "layerUID"));
		assertEquals("[Buildings, Green]", TestScenes.option(out, "layerName"));
		// Parks sets no granularity, so it keeps FEATURE_PER_SHAPE while Buildings takes the
		// override.
		assertEquals("[FEATURE_PER_LEAF_SHAPE, FEATURE_PER_SHAPE]", TestScenes.option(out, "layerFeatureGranularity"));
		assertEquals("[false, true]", TestScenes.option(out, "layerBackfaceCulling"));
		assertFalse(out.contains("Ground") || out.contains("Sky"), out);

		// Lot1's block runs from its object line to Lot2's. Each shape's metadata uses the scene
		// label, so Park1 below carries "Parks" even though its layer row says "Green".
		String lot1 = out.substring(out.indexOf("o Lot1"), out.indexOf("o Lot2"));
		assertTrue(lot1.contains("/enc/layerName = Buildings\n# /enc/layerUID = " + buildings + "\n# /enc/metaData/landuse = residential"), lot1);
		String park1 = out.substring(out.indexOf("o Park1"));
		assertTrue(park1.contains("/enc/layerName = Parks\n# /enc/layerUID = " + parks + "\n# /enc/metaData/landuse = park"), park1);
	}

	@Test
	void fileSizeSetsTheHiddenMaximumTreeDepth() throws Throwable {
		String[] sizes = { "SMALL_FILE", "MIDSIZE_FILE", "LARGE_FILE", "HUGE_FILE" };
		// Size index i maps to depth i + 2: SMALL_FILE gives 2 and HUGE_FILE gives 5. Each size
		// exports into its own folder so the packages don't overwrite each other.
		for (int i = 0; i < sizes.length; i++) {
			Path sub = Files.createDirectories(dir.resolve(sizes[i]));
			ExportExample.Result r = export(sub, new String[] { TestScenes.TWO_LAYERS }, "fileSize=" + sizes[i]);
			AbstractAdapter<?> depth = r.context.getField("Advanced Settings", "Maximum Tree Depth").getAdapter();
			assertEquals(i + 2, ((Number) depth.get()).intValue(), sizes[i]);
			// The depth field is hidden in the settings and reported to the engine as HIDDEN, yet
			// it still carries the derived value.
			assertFalse(depth.isVisible(), sizes[i]);
			assertEquals(String.valueOf(i + 2), TestScenes.option(slpk(sub), "maxDepth"), sizes[i]);
			assertEquals("HIDDEN", TestScenes.option(slpk(sub), "maxDepth_state"));
		}
	}

	@Test
	void sceneCoordinateSystemFillsSceneWkidAndAuthority() throws Throwable {
		export(dir, new String[] { "cs EPSG 2056 1.0", "layer Buildings", "shape Lot1 0,0 10,0 10,10 0,10 height=3" });
		assertEquals("2056", TestScenes.option(slpk(dir), "sceneWkid"));
		assertEquals("EPSG", TestScenes.option(slpk(dir), "sceneAuth"));

		Path none = Files.createDirectories(dir.resolve("nocs"));
		export(none, new String[] { "layer Buildings", "shape Lot1 0,0 10,0 10,10 0,10 height=3" });
		// Without a cs line the wkid option is still written, but empty.
		assertEquals("", TestScenes.option(slpk(none), "sceneWkid"));
	}

	@Test
	void ignoredLayersGiveNoLayerSettingsAndStillExportEveryShape() throws Throwable {
		// With layers ignored the context has no per-layer settings and the layer list is empty,
		// yet shapes from both layers are still written.
		ExportExample.Result r = export(dir, new String[] { TestScenes.TWO_LAYERS }, "ignoreLayers=true");
		PRTModelExportContext ctx = (PRTModelExportContext) r.context;
		assertFalse(ctx.hasPerLayerSettings());
		String out = slpk(dir);
		assertEquals("[]", TestScenes.option(out, "layerName"));
		assertTrue(out.contains("o Lot1") && out.contains("o Park1"), out);
	}
}
