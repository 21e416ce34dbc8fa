/*
 * Checks script-driven exports by having the Python hooks in HOOKS write each call to calls.txt,
 * then comparing that file with the expected sequence. The sequence is checked for a pure script
 * export inside a running interpreter, a geometry export with a script, and scripts that are
 * missing, empty or raising. Other tests check the settings types registered per encoder and named
 * settings saved in one run and loaded in the next. script() writes into the scripts folder that
 * TestScenes.scene creates, so the scene must be written first.
 */
package com.esri.prt.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.prt.clients.ce.CEClient;
import com.esri.prt.clients.ce.CEClientException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.corebounce.script.ScriptTypesRegistry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.python.core.PyException;
import org.python.pydev.jython.IPythonInterpreter;
import org.python.pydev.jython.JProcess;
import org.python.pydev.jython.JythonPlugin;

import example.ExportExample;

class ScriptExportTest {

	/** Writes each call (and the reports the model carries) to calls.txt beside the script. */
	private static final String HOOKS = String.join("\n",
			"import os",
			"out = open(os.path.join(os.path.dirname(__file__), 'calls.txt'), 'w')",
			"out.write(__name__ + '\\n')",
			"def initExport(ctx): out.write('initExport %s\\n' % ctx.getClass().getSimpleName())",
			"def initModel(ctx, shape): out.write('initModel %s\\n' % shape.getLabel(None))",
			"def finishModel(ctx, shape, model): out.write('finishModel %s %s\\n' % (shape.getLabel(None), dict(model.getReports())))",
			"def finishExport(ctx):",
			"    out.write('finishExport\\n')",
			"    out.close()", "");

	@TempDir
	Path dir;

	/**
	 * Files.write does not create folders, so the scripts folder must already exist from
	 * TestScenes.scene.
	 */
	private File script(String name, String text) throws Exception {
		return Files.write(dir.resolve("scripts").resolve(name), text.getBytes()).toFile();
	}

	@Test
	void scriptExportCallsTheHooksPerGeneratedShapeInTheExportingInterpreterAndDeletesThem() throws Throwable {
		File scene = TestScenes.scene(dir, "town", TestScenes.TWO_LAYERS);
		// calls.txt lands beside hooks.py because the script opens it relative to its own
		// __file__.
		File calls = new File(script("hooks.py", HOOKS).getParentFile(), "calls.txt");
		// a running CE "export" script: the export reuses its interpreter
		IPythonInterpreter python = JythonPlugin.newPythonInterpreter(new String[0], 0, JythonPlugin.DEFAULT__NAME__);
		// A lambda cannot assign a local variable, so this one-slot array carries the exception
		// out of the process thread.
		Throwable[] thrown = new Throwable[1];
		JProcess process = new JProcess(() -> {
			try {
				ExportExample.run(scene.getPath(), "script", "Script=hooks.py");
			} catch (Throwable t) {
				thrown[0] = t;
			}
		}, "CE", "export", python);
		process.start();
		// join waits for the thread, so thrown[0] and calls.txt are complete before the checks.
		process.join();
		// Lot2's generation fails: it gets no finishModel and the export ends with its error
		assertEquals(CEClient.Status.STATUS_NOT_ALL_IS_GENERATED, assertInstanceOf(CEClientException.class, thrown[0]).getStatus());
		// The module runs as "__export__", and Lot1's floors=4 report arrives as the list [4.0].
		// The failing Lot2 appears on neither an initModel nor a finishModel line.
		assertEquals(String.join("\n", "__export__", "initExport ScriptModelExportContext", "initModel Lot1", "finishModel Lot1 {u'floors': [4.0]}",
				"initModel Park1", "finishModel Park1 {}", "finishExport", ""), TestScenes.read(calls));
		// After the export the four hook functions are gone from the shared interpreter, while the
		// script's other global, out, remains.
		for (String hook : new String[] { "initExport", "initModel", "finishModel", "finishExport" })
			assertNull(python.get(hook), hook);
		assertNotNull(python.get("out"));
	}

	@Test
	void geometryExportWithScriptRunsTheHooksAroundTheEncoder() throws Throwable {
		File scene = TestScenes.scene(dir, "town", TestScenes.TWO_LAYERS);
		File calls = new File(script("hooks.py", HOOKS).getParentFile(), "calls.txt");
		ExportExample.Result r = ExportExample.run(scene.getPath(), "com.esri.prt.codecs.OBJEncoder", "Script=hooks.py");
		assertNull(r.error);
		// No output path was given, so the OBJ lands in the project's models folder.
		assertTrue(new File(dir.toFile(), "models/town.obj").isFile());
		// shape fallback: Lot2 is written as its start shape and gets finishModel without reports
		assertEquals(String.join("\n", "__export__", "initExport PRTModelExportContext", "initModel Lot1", "finishModel Lot1 {u'floors': [4.0]}",
				"initModel Lot2", "finishModel Lot2 {}", "initModel Park1", "finishModel Park1 {}", "finishExport", ""), TestScenes.read(calls));
	}

	@Test
	void missingEmptyAndRaisingScriptsStopTheExport() throws Throwable {
		File scene = TestScenes.scene(dir, "town", TestScenes.TWO_LAYERS);
		assertEquals(I18N.PYTHON_SCRIPT_DOES_NOT_EXIST_script.value("nope.py"), ExportExample.run(scene.getPath(), "script", "Script=nope.py").error);
		// An empty script value yields the field label joined to the "must be specified" text.
		assertEquals(I18N.SCRIPT.value() + ": " + I18N.MUST_BE_SPECIFIED.value(), ExportExample.run(scene.getPath(), "script", "Script=").error);
		// The module raises after defining initExport, so loading stops there. The .ran marker
		// shows that initExport never runs.
		script("bad.py", "def initExport(ctx): open(__file__ + '.ran', 'w')\nraise ValueError('broken script')\n");
		Throwable t = assertThrows(Exception.class, () -> ExportExample.run(scene.getPath(), "script", "Script=bad.py"));
		assertTrue(assertInstanceOf(PyException.class, t.getCause()).toString().contains("broken script"), t.getCause().toString());
		assertTrue(!new File(dir.toFile(), "scripts/bad.py.ran").exists());
	}

	@Test
	void scriptTypesPerEncoderExtensionWithFieldsAndOptionKeys() throws Throwable {
		File scene = TestScenes.scene(dir, "town", TestScenes.TWO_LAYERS);
		// The expected settings types are listed alphabetically, one per encoder extension.
		assertEquals(Arrays.asList("ABCExportModelSettings", "CEWebSceneExportModelSettings", "DAEExportModelSettings", "DWGExportModelSettings",
				"FBXExportModelSettings", "FGDBExportModelSettings", "GLTFExportModelSettings", "KMLExportModelSettings", "MTLExportModelSettings",
				"OBJExportModelSettings", "SPKMeshExportModelSettings", "VOBExportModelSettings"), ExportExample.run(scene.getPath(), "script", "--types").types);
		// The registry key is the encoder ID followed by "OBJ".
		ScriptTypesRegistry.TypeInfo obj = new ScriptModelExportContext().getTypeInfos().get("com.esri.prt.codecs.OBJEncoderOBJ");
		PRTModelExportContext ctx = assertInstanceOf(PRTModelExportContext.class, obj.newInstance());
		assertEquals("com.esri.prt.codecs.OBJEncoder", ctx.getExportID());
		assertNotNull(ctx.getFieldInfo("triangulateMeshes"));
		// The field key with its numeric prefix maps to the lower-camel script property name.
		assertEquals("triangulateMeshes", obj.patchScriptGetSetName("090300000TriangulateMeshes"));
	}

	@Test
	void namedSettingsSavedInOneRunAreLoadedInTheNext() throws Throwable {
		File scene = TestScenes.scene(dir, "town", TestScenes.TWO_LAYERS);
		// Saves "mine" with a missing script. The following load repeats the same error, which
		// proves the script value came from the saved settings.
		ExportExample.run(scene.getPath(), "script", "Script=nope.py", "--save", "mine");
		assertEquals(I18N.PYTHON_SCRIPT_DOES_NOT_EXIST_script.value("nope.py"), ExportExample.run(scene.getPath(), "script", "--load", "mine").error);
		String obj = "com.esri.prt.codecs.OBJEncoder";
		// Saving the same name for the OBJ exporter keeps a separate entry, so the load below
		// restores these values and not the script ones.
		ExportExample.run(scene.getPath(), obj, "triangulateMeshes=true", "globalOffset=1,2,3", "--save", "mine");
		ExportExample.Result r = ExportExample.run(scene.getPath(), obj, "--load", "mine");
		assertEquals(true, r.context.getFieldInfo("triangulateMeshes").getAdapter().get());
		assertTrue(Arrays.equals(new double[] { 1, 2, 3 }, (double[]) r.context.getFieldInfo("globalOffset").getAdapter().get()));
		// Saved settings are stored in the scene file under the context class, encoder ID and
		// name.
		assertTrue(TestScenes.read(scene).contains("settings \"com.esri.prt.export.PRTModelExportContext:" + obj + ";mine\""));
	}
}
