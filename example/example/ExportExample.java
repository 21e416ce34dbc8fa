package example;

import com.esri.prt.export.Activator;
import com.esri.prt.export.ILayerContext;
import com.esri.prt.export.ILayerContextFactory;
import com.esri.prt.export.PRTExportSettingsPage;
import com.esri.prt.export.PRTModelExportContext;
import com.esri.prt.export.ProgressMonitorRunnableContext;
import com.esri.prt.export.ScriptModelExportContext;
import com.esri.prt.export.kml.KMLModelExportContext;
import com.procedural.ceexport.AbstractExportContext;
import com.procedural.ceexport.ExportSelection;
import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.ceui.wizards.ExportLayerSettingsPage;
import com.procedural.ceui.wizards.ExportWizard;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.corebounce.caf.FieldInfo;
import org.corebounce.rcp.PluginBundles;
import org.corebounce.script.ScriptTypesRegistry;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Plays the host's part: opens a scene, starts the plug-in and runs one export the way the host's
 * export wizard does.
 *
 * Usage: ExportExample scene.cej (encoderId|kml|script) [id=value ...] [@layer:column=value ...] [--load NAME] [--save NAME] [--preset NAME] [--types] [--wizard]
 */
public class ExportExample {

	/** What one run did: the page's error message (null when the export ran) and the files written. */
	public static class Result {
		public String error;
		public final List<File> files = new ArrayList<File>();
		public AbstractExportContext context;
		public final List<String> types = new ArrayList<String>();
	}

	/**
	 * Started once per JVM and reused, so repeated calls to run (as the tests make) do not start
	 * the plug-in twice.
	 */
	private static Activator plugin;

	public static void main(String[] args) throws Throwable {
		if (args.length < 2) {
			System.err.println("usage: ExportExample <scene.cej> <encoderId|kml|script> [id=value ...] [@layer:column=value ...] [--load NAME] [--save NAME] [--preset NAME] [--types] [--wizard]");
			System.exit(2);
		}
		Result result = run(args);
		if (result.error != null) {
			System.out.println("Error: " + result.error);
			System.exit(1);
		}
		for (String type : result.types)
			System.out.println(type);
		for (File file : result.files)
			System.out.println(file.getPath());
		System.exit(0);
	}

	public static Result run(String... args) throws Throwable {
		Result result = new Result();
		CEModel model = CEModelProvider.getDefault().open(new File(args[0]));
		if (plugin == null) {
			plugin = new Activator();
			plugin.start(PluginBundles.contextFor(Activator.ID));
		}
		List<String> rest = new ArrayList<String>(Arrays.asList(args).subList(2, args.length));
		// The flags and their values must come out of rest before the loop below, which reads
		// every remaining argument as id=value or @layer:column=value.
		String save = flag(rest, "--save"), load = flag(rest, "--load");
		String preset = flag(rest, "--preset");
		boolean showWizard = rest.remove("--wizard");
		// Listing types returns before any exporter is built, so the exporter argument is ignored
		// here and nothing is exported.
		if (rest.remove("--types")) {
			for (ScriptTypesRegistry.TypeInfo type : new ScriptModelExportContext().getTypeInfos().values())
				result.types.add(type.name);
			Collections.sort(result.types);
			return result;
		}

		AbstractExportContext ctx;
		if (args[1].equals("kml")) {
			ctx = new KMLModelExportContext();
		} else if (args[1].equals("script")) {
			ctx = new ScriptModelExportContext();
		} else {
			PRTModelExportContext pctx = new PRTModelExportContext();
			// Any second argument other than kml or script is taken as an encoder ID.
			pctx.patchExportID(args[1]);
			ctx = pctx;
		}
		result.context = ctx;
		// The fields must exist before the preset, load and the getFieldInfo lookups below.
		ctx.createFields();

		ExportSelection selection = new ExportSelection();
		// Every layer and all of its objects are selected, so the whole scene is exported.
		for (CELayer layer : model.getLayers()) {
			selection.add(layer);
			selection.addAll(layer.getLayerObjects());
		}
		ctx.preSettingsCheck(selection);
		ExportWizard wizard = new ExportWizard(ctx, selection);
		PRTExportSettingsPage page = new PRTExportSettingsPage();
		wizard.addPage(page);
		// as in the host's wizard, the pages (the layer page initialised) exist before a preset is picked
		ExportLayerSettingsPage layerPage = layerPage(page);
		if (preset != null && !page.applyPreset(preset))
			throw new IllegalArgumentException("No preset " + preset);
		// Loaded after the preset, so loaded values override it, and before the command-line
		// assignments, which override both.
		if (load != null)
			ctx.getClass().getMethod("load", String.class).invoke(ctx, load);

		List<String[]> cells = new ArrayList<String[]>();
		for (String arg : rest) {
			int eq = arg.indexOf('=');
			if (arg.startsWith("@")) {
				int colon = arg.indexOf(':');
				// "@Buildings:Layer Name=Houses" becomes {"Buildings", "Layer Name", "Houses"}.
				// The split is at the first ':' and the first '=', so the value may contain either
				// but the layer label may not contain ':'. The cells are set only after the page
				// rebuilds the rows.
				cells.add(new String[] { arg.substring(1, colon), arg.substring(colon + 1, eq), arg.substring(eq + 1) });
				continue;
			}
			// An unknown field or a value the adapter rejects throws rather than setting
			// result.error.
			FieldInfo info = ctx.getFieldInfo(arg.substring(0, eq));
			if (info == null || !info.getAdapter().trySet(arg.substring(eq + 1)))
				throw new IllegalArgumentException("Cannot set " + arg);
		}
		// Saved after the assignments, so the saved settings include them.
		if (save != null)
			ctx.getClass().getMethod("save", String.class).invoke(ctx, save);

		boolean ok = showWizard ? showWizard(wizard, page, cells, result) : page.validate();
		// layerPage is non-null only for a PRTModelExportContext, so the cast holds. The cells go
		// in only after the settings page validated, because setCells rebuilds the rows from those
		// settings.
		if (ok && !showWizard && layerPage != null && ((PRTModelExportContext) ctx).hasPerLayerSettings()) {
			setCells(page, cells);
			ok = layerPage.validate();
			if (!ok)
				result.error = layerPage.getErrorMessage();
		}
		if (!ok) {
			// A layer-page message takes precedence; the generic text is used only when neither
			// page gave one.
			if (result.error == null)
				result.error = page.getErrorMessage() != null ? page.getErrorMessage() : "the settings are not valid";
			return result;
		}

		// Two levels up from the scene file. Changes anywhere below it count as written files.
		File project = model.file.getAbsoluteFile().getParentFile().getParentFile();
		// A file is reported when it is new or its fingerprint changed; deleted files are not
		// reported.
		Map<String, Long> before = snapshot(project, new TreeMap<String, Long>());
		FieldInfo outputPath = ctx.getFieldInfo("Output Path");
		// The output folder may lie outside the project, so it is scanned into the same map. Paths
		// are the keys, so a file seen from both scans appears once.
		File outputDir = outputPath != null ? new File(String.valueOf(outputPath.getAdapter().get())) : null;
		if (outputDir != null)
			snapshot(outputDir, before);

		ctx.doExport(new ProgressMonitorRunnableContext(new NullProgressMonitor()), selection);

		Map<String, Long> after = snapshot(project, new TreeMap<String, Long>());
		if (outputDir != null)
			snapshot(outputDir, after);
		for (Map.Entry<String, Long> entry : after.entrySet())
			if (!entry.getValue().equals(before.get(entry.getKey())))
				result.files.add(new File(entry.getKey()));
		return result;
	}

	/**
	 * --wizard: shows the settings page (and the layer page of a per-layer exporter) in a real JFace
	 * WizardDialog on the current display (a new one if there is none) until Finish or Cancel; true on
	 * Finish. Driving the dialog: its shell's data is the WizardDialog.
	 */
	private static boolean showWizard(ExportWizard wizard, PRTExportSettingsPage page, List<String[]> cells, Result result) {
		if (page.getLayerSettingsPage() != null)
			setCells(page, cells);
		// A Display is created, and disposed in finally, only when this thread has none.
		boolean own = Display.getCurrent() == null;
		Display display = own ? new Display() : Display.getCurrent();
		Shell parent = new Shell(display);
		try {
			WizardDialog dialog = new WizardDialog(parent, wizard);
			// A non-blocking open lets the loop below dispatch events until the dialog's shell is
			// disposed by Finish or Cancel.
			dialog.setBlockOnOpen(false);
			dialog.open();
			Shell shell = dialog.getShell();
			while (!shell.isDisposed())
				if (!display.readAndDispatch())
					display.sleep();
			if (dialog.getReturnCode() != Window.OK)
				result.error = "cancelled";
			return dialog.getReturnCode() == Window.OK;
		} finally {
			parent.dispose();
			if (own)
				display.dispose();
		}
	}

	/** Removes "name value" (such as "--save NAME") from args; the value or null. */
	private static String flag(List<String> args, String name) {
		int i = args.indexOf(name);
		if (i < 0)
			return null;
		args.remove(i);
		// After the name is removed, its value has moved to index i.
		return args.remove(i);
	}

	/** The layer page of a per-layer exporter, initialised (which builds the layer rows); null for other exporters. */
	private static ExportLayerSettingsPage layerPage(PRTExportSettingsPage page) {
		AbstractExportContext ctx = page.getWizard().getContext();
		if (!(ctx instanceof PRTModelExportContext) || !((PRTModelExportContext) ctx).hasPerLayerSettings())
			return null;
		ExportLayerSettingsPage layerPage = page.createLayerSettingsPage();
		layerPage.init();
		return layerPage;
	}

	/** Sets the cells on the exported rows, which the settings page rebuilds from the settings as on Next. */
	private static void setCells(PRTExportSettingsPage page, List<String[]> cells) {
		// Called only for its side effect of rebuilding the rows; the returned page is not used.
		page.getNextPage();
		for (String[] cell : cells)
			setCell((PRTModelExportContext) page.getWizard().getContext(), cell[0], cell[1], cell[2]);
	}

	/** Sets one cell of the layer table: the row of the layer with that label, the column with that label. */
	private static void setCell(PRTModelExportContext ctx, String layer, String column, String value) {
		ILayerContextFactory factory = ctx.getLayerContextFactory();
		int col = Arrays.asList(factory.getColumnLabels()).indexOf(column);
		if (col < 0)
			throw new IllegalArgumentException("No layer column " + column);
		for (ILayerContext row : ctx.getLayerContextList()) {
			// The first row whose layer has this label is set.
			if (row.getLayer().getLabel().equals(layer)) {
				Class<?> type = factory.getColumnTypes()[col];
				// Boolean columns get true only for "true" in any case, and false for anything
				// else; other columns get the text unchanged.
				Object v = type == Boolean.class || type == boolean.class ? (Object) Boolean.valueOf(value) : value;
				row.setValue(ctx.getLayerOptions(), col, v);
				return;
			}
		}
		throw new IllegalArgumentException("No exported layer " + layer);
	}

	/**
	 * Recursive. listFiles gives null for a missing folder, which then adds nothing.
	 */
	private static Map<String, Long> snapshot(File dir, Map<String, Long> into) {
		File[] files = dir.listFiles();
		if (files != null)
			for (File file : files) {
				if (file.isDirectory())
					snapshot(file, into);
				else
					into.put(file.getPath(), file.lastModified() * 31 + file.length());
			}
		return into;
	}
}
