/*
 * Runs real encoder exports through ExportExample on a generated two-layer scene and checks which
 * encoder extension handles each encoder ID, which options the encoder received, and how presets
 * and filename checks behave. Each export gets its own runN folder, so runs within one test never
 * see each other's files. The last run is kept so a test can reach its context afterwards. Options
 * are read back from "# option key = value" lines in the first written model file. changes()
 * compares an export with and without a preset to isolate what the preset alters.
 */
package com.esri.prt.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.prt.export.abc.AlembicEncoderExtension;
import com.esri.prt.export.collada.ColladaEncoderExtension;
import com.esri.prt.export.dwg.DWGEncoderExtension;
import com.esri.prt.export.fbx.FBXEncoderExtension;
import com.esri.prt.export.gltf.GLTFEncoderExtension;
import com.esri.prt.export.vob.VOBEncoderExtension;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.ceui.wizards.ExportWizard;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import org.corebounce.caf.Flags;
import org.corebounce.io.IOUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import example.ExportExample;

class FormatExportTest {

	/**
	 * Prefix of the encoder IDs; export() appends the short encoder name to it to form the second
	 * argument of ExportExample.run.
	 */
	private static final String CODECS = "com.esri.prt.codecs.";

	@TempDir
	Path dir;
	/**
	 * Counts exports within one test so that each gets its own folder, run0, run1 and so on.
	 */
	private int runs;
	/**
	 * The most recent run made by export(); tests use it to inspect the context after changes()
	 * has run two exports.
	 */
	private ExportExample.Result last;

	/** Exports the two-layer scene into a fresh folder; the run's options (from its first model file) and the run. */
	private Map<String, String> export(String encoder, Class<?> extension, String... args) throws Throwable {
		Path sub = Files.createDirectories(dir.resolve("run" + runs++));
		File out = Files.createDirectories(sub.resolve("out")).toFile();
		// The first three arguments are the scene, the full encoder ID and the Output Path field;
		// the caller's arguments follow unchanged.
		String[] all = new String[args.length + 3];
		all[0] = TestScenes.scene(sub, "town", TestScenes.TWO_LAYERS).getPath();
		all[1] = CODECS + encoder;
		all[2] = "Output Path=" + out;
		System.arraycopy(args, 0, all, 3, args.length);
		ExportExample.Result r = last = ExportExample.run(all);
		// A non-null error means the settings page refused the settings and no export ran.
		assertNull(r.error);
		assertEquals(extension, ((PRTModelExportContext) r.context).getEncoderExtension().getClass());
		Map<String, String> options = new TreeMap<String, String>();
		// r.files comes in path order. Only the first non-log file that yields option lines is
		// parsed, because options.isEmpty() stops later files from adding to it. For example, "#
		// option flipV = false" becomes key flipV with value false.
		for (File f : r.files)
			if (!f.getName().endsWith(".log") && options.isEmpty())
				for (String line : TestScenes.read(f).split("\n"))
					if (line.startsWith("# option "))
						options.put(line.substring(9, line.indexOf(" = ")), line.substring(line.indexOf(" = ") + 3));
		// The empty key holds the output folder, so tests can compare paths against it and
		// changes() can drop options whose value is that folder.
		options.put("", out.getPath());
		return options;
	}

	/** The options an export after applying the preset shows other than an export without it (but its folders). */
	private Map<String, String> changes(String encoder, Class<?> extension, String preset) throws Throwable {
		// Two exports into separate folders, without and with the preset; both must report the
		// same option keys.
		Map<String, String> plain = export(encoder, extension), with = export(encoder, extension, "--preset", preset);
		assertEquals(plain.keySet(), with.keySet());
		Map<String, String> diff = new TreeMap<String, String>();
		// The regex matches only the empty key and tempPath, which differ per run. Values equal to
		// the output folder are also skipped. What remains differs from the plain export only
		// because of the preset.
		for (Map.Entry<String, String> e : with.entrySet())
			if (!e.getValue().equals(with.get("")) && !e.getKey().matches("|tempPath") && !e.getValue().equals(plain.get(e.getKey())))
				diff.put(e.getKey(), e.getValue());
		return diff;
	}

	@Test
	void fbxGetsOutputAndFreshTempFolderRemovedAfterDoneAndItsPresets() throws Throwable {
		Map<String, String> o = export("FBXEncoder", FBXEncoderExtension.class);
		assertEquals(o.get(""), o.get("outputPath"));
		File temp = new File(o.get("tempPath"));
		// The temp folder must sit directly in the platform temp directory and be named by the
		// exporter's prefix.
		assertEquals(IOUtilities.getTempDir().getAbsoluteFile(), temp.getParentFile().getAbsoluteFile());
		assertTrue(temp.getName().startsWith("ce_fbx_export_"), temp.getName());
		// By the time run() returns, the export is done and the temp folder is gone.
		assertFalse(temp.exists(), temp.getPath());
		// Both paths are set by the exporter rather than the user, so their fields must be hidden.
		for (String key : new String[] { "outputPath", "tempPath" })
			assertTrue(last.context.getFieldInfo(key).getFlags().contains(Flags.Flag.HIDDEN), key);
		assertEquals(Map.of("createShapeGroups", "true", "meshGranularity", "INSTANCED"), changes("FBXEncoder", FBXEncoderExtension.class, "Instances and Shape Groups"));
		assertEquals(Map.of("normalsIndexing", "SEPARATED"), changes("FBXEncoder", FBXEncoderExtension.class, "Deep Exploration Compatibility"));
	}

	@Test
	void colladaPresetsChangeExactlyTheirOptions() throws Throwable {
		Class<?> c = ColladaEncoderExtension.class;
		assertEquals(Map.of("createShapeGroups", "true", "fileGranularity", "START_SHAPE"), changes("ColladaEncoder", c, I18N.ARCGIS_COMPATIBILITY.value()));
		assertEquals(Map.of("vertexIndexing", "SEPARATED"), changes("ColladaEncoder", c, I18N.AUTODESK_3DS_MAX_COMPATIBILITY.value()));
		assertEquals(Map.of("triangulateMeshes", "true"), changes("ColladaEncoder", c, I18N.GOOGLE_EARTH_COMPATIBILITY.value()));
		assertEquals(Map.of("triangulateMeshes", "true"), changes("ColladaEncoder", c, I18N.SKETCHUP_COMPATIBILITY.value()));
	}

	@Test
	void dwgPresetsSetFlipV() throws Throwable {
		assertEquals(Map.of("flipV", "false"), changes("DWGEncoder", DWGEncoderExtension.class, I18N.AUTODESK_TRUEVIEW_COMPATIBILITY.value()));
		// the export above used TrueView; AutoCAD applied on top of it turns flipV back on
		PRTExportSettingsPage page = new PRTExportSettingsPage();
		// A fresh page is attached to the context kept from the TrueView run, so the AutoCAD
		// preset is applied on top of those values.
		new ExportWizard(last.context, null).addPage(page);
		assertTrue(page.applyPreset(I18N.AUTODESK_AUTOCAD_COMPATIBILITY.value()));
		assertEquals(Boolean.TRUE, ((PRTModelExportContext) last.context).getEncOptions().get("flipV"));
	}

	@Test
	void alembicFilenameDecidesFolderAndBaseNameAndShapesCarryIdAndMetadata() throws Throwable {
		// One layer with one shape that carries user attributes, a rule and a local-edit path; the
		// Filename field alone decides the folder and the base name.
		File scene = TestScenes.scene(dir, "town", "layer B", "shape A 0,0 5,0 5,5 height=3 kind=tower rule=rules/a.cga /shapeTree/localEdits/x=1");
		File target = Files.createDirectories(dir.resolve("abc")).resolve("city.abc").toFile();
		ExportExample.Result r = ExportExample.run(scene.getPath(), CODECS + "AlembicEncoder", "Filename=" + target);
		assertNull(r.error);
		assertEquals(AlembicEncoderExtension.class, ((PRTModelExportContext) r.context).getEncoderExtension().getClass());
		assertTrue(r.context.getFieldInfo("baseName").getFlags().contains(Flags.Flag.HIDDEN));
		String abc = TestScenes.read(target);
		assertTrue(abc.contains("# option baseName = city\n"), abc);
		// The scene just opened is the provider's current model, so its first object's UUID is the
		// objectID the encoder must have received.
		String uuid = CEModelProvider.getDefault().getCurrentModel().getLayers().get(0).getLayerObjects().get(0).getUUID().toString();
		assertTrue(abc.contains("# /enc/objectID = " + uuid + "\n"), abc);
		assertTrue(abc.contains("# /enc/metaData/kind = tower\n") && abc.contains("# /enc/metaData/height = 3.0\n"), abc);
		// Neither ce/ metadata nor local edits may appear in the shape metadata.
		assertFalse(abc.contains("/enc/metaData/ce/") || abc.contains("localEdits"), abc);
	}

	@Test
	void alembicFilenameErrorsGiveTheBundleTextAndNoExport() throws Throwable {
		File scene = TestScenes.scene(dir, "town", TestScenes.TWO_LAYERS);
		File folder = Files.createDirectories(dir.resolve("abc")).toFile();
		String missing = new File(dir.toFile(), "nowhere").getPath();
		// Each case pairs a Filename value with the page error expected for it: a wrong extension,
		// a name containing |, and a folder that does not exist.
		String[][] cases = { { folder + "/city.txt", I18N.FILENAME_MUST_END_WITH_EXT.value(".abc") }, { folder + "/ci|ty.abc", I18N.FILENAME_IS_NOT_VALID.value() },
				{ missing + "/city.abc", I18N.INVALID_OUTPUT_PATH_generalSettings_outputPath.value(missing) } };
		for (String[] c : cases) {
			ExportExample.Result r = ExportExample.run(scene.getPath(), CODECS + "AlembicEncoder", "Filename=" + c[0]);
			assertEquals(c[1], r.error);
			// A refused filename must leave the target folder empty and report no written files.
			assertTrue(r.files.isEmpty() && folder.list().length == 0, c[0]);
		}
	}

	@Test
	void gltfExportsAPlainGltfFile() throws Throwable {
		Map<String, String> o = export("GLTFEncoder", GLTFEncoderExtension.class);
		// The plain .gltf file takes the scene's name as its base name.
		assertTrue(new File(o.get(""), "town.gltf").isFile());
	}

	@Test
	void vobExportGetsTheOutputPath() throws Throwable {
		Map<String, String> o = export("VOBEncoder", VOBEncoderExtension.class);
		assertEquals(o.get(""), o.get("outputPath"));
	}
}
