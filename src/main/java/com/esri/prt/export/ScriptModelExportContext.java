/*
 * Runs a Python-scripted model export and also publishes one script settings type per PRT encoder
 * file extension. doExport collects the derivable shapes. initScriptExport resolves the script,
 * runs its initExport hook and builds one DerivationContext per shape. A GenerateJob then
 * generates the models, and finishScriptExport calls the per-model hooks and then finishExport.
 * The interpreter, the has* flags and the UUID are state shared across these calls, so initExport
 * must run before initModel, finishModel and finishExport depend on the context variable and the
 * flags.
 */
package com.esri.prt.export;

import com.esri.cgac.AbstractCodecInfo;
import com.esri.lang.cga.ast.Annotation;
import com.esri.lang.cga.ast.ISimpleAnnotated;
import com.esri.prt.clients.ce.CEClient;
import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.EncoderInfo;
import com.esri.prt.clients.ce.EncoderOptionsList;
import com.esri.prt.clients.ce.GenerateJob;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.export.kml.KMLModelExportContext;
import com.esri.pythonbridge.PythonBridge;
import com.procedural.ceexport.AbstractExportContext;
import com.procedural.ceexport.ExportResult;
import com.procedural.ceexport.ExportSelection;
import com.procedural.ceexport.IExportSettingsBasePage;
import com.procedural.ceexport.IExportable;
import com.procedural.ceexport.ITerrainExportSupport;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.cga.CEModelGenerateContext;
import com.procedural.cga.CGAUtilities;
import com.procedural.cityengine.version.CEFolder;
import com.procedural.lang.cga.CEProjectFolders;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.corebounce.adapters.AdaptableHelper;
import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.Flags;
import org.corebounce.caf.IUpdater;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.rcp.IDUtilities;
import org.corebounce.script.IExtendingScriptType;
import org.corebounce.script.JObjectId;
import org.corebounce.script.ScriptArgument;
import org.corebounce.script.ScriptMethod;
import org.corebounce.script.ScriptTypesRegistry;
import org.corebounce.threads.EXE;
import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.threads.ThreadUtilities;
import org.corebounce.ui.GuardedRunnable;
import org.corebounce.ui.InputVerifiers;
import org.corebounce.ui.WizardUtilities;
import org.corebounce.util.TextUtilities;
import org.corebounce.util.UUIDGen;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.ui.IEditorPart;
import org.python.core.PyException;
import org.python.core.PyFunction;
import org.python.core.PyString;
import org.python.pydev.jython.IPythonInterpreter;
import org.python.pydev.jython.JProcess;
import org.python.pydev.jython.JythonPlugin;

@SuppressWarnings("restriction")
public class ScriptModelExportContext extends AbstractExportContext implements IUpdater, IExtendingScriptType {
	/**
	 * Supplies the report map for a shape index, so finishScriptExport can run with reports from a
	 * GenerateJob or from any other source.
	 */
	public interface GetReports {
		Map<String, List<Object>> getReports(int index);
	}

	/**
	 * Python global names that the export context, current shape and generated model are bound to;
	 * hooks are called by executing source text that refers to them, e.g.
	 * "initModel(__contextUUID, __shapeUUID)".
	 */
	private static final String CTX = "__contextUUID";
	private static final String SHAPE = "__shapeUUID";
	private static final String MODEL = "__modelUUID";
	/**
	 * Names of the optional script hooks; each is called only if the script defines that name as a
	 * Python function.
	 */
	private static final String PY_INIT_EXPORT = "initExport";
	private static final String PY_INIT_MODEL = "initModel";
	private static final String PY_FINISH_MODEL = "finishModel";
	private static final String PY_FINISH_EXPORT = "finishExport";
	/**
	 * Appended to generated script type names, e.g. extension "obj" gives
	 * "OBJExportModelSettings".
	 */
	public static final String PY_EXPORT_CONTEXT_SUFFIX = "ExportModelSettings";

	/**
	 * Obtained lazily by getPython and reused for every hook call of this context.
	 */
	private IPythonInterpreter python;
	/**
	 * Set by initExport from whether the script defines the hook; read by the model hooks and by
	 * finishExport.
	 */
	private boolean hasInitModel;
	private boolean hasFinishModel;
	private boolean hasFinishExport;
	/**
	 * Page last passed to validate; redraw reports its status there.
	 */
	private WizardPage page;
	/**
	 * Created lazily by getUUID; identifies the context object registered with PythonBridge.
	 */
	private UUID uuid;

	public ScriptModelExportContext() {
		getFieldInfo("Script").getFlags().remove(Flags.Flag.LINK);
		scriptExport = this;
	}

	@Override
	public void setDefaults() {
		super.setDefaults();

		final IEditorPart activeCEEditor = CGAUtilities.getActiveCEEditor(true);
		// Defaults the script only when a CE editor is active and ID starts with the id of the
		// runtime class; otherwise the superclass default stays.
		if ((activeCEEditor != null) && ID.startsWith(IDUtilities.id(getClass()))) {
			// default to the scripts folder of the active editor's project
			script = TextUtilities.toString(
					CEProjectFolders.getContainer(CEFolder.SCRIPTS, activeCEEditor, false).getFullPath());
		}
	}

	@Override
	public boolean validate(IWizardPage page) throws ExecutionException {
		this.page = (WizardPage) page;
		// A null script is normalised to "" and accepted here. A non-empty script that does not
		// resolve in the project's scripts folder fails validation, but only when the page can
		// show the error; on other pages it still returns true.
		if (script == null) {
			script = "";
		} else if (!script.isEmpty()
				&& CEProjectFolders.resolveFile(CEFolder.SCRIPTS, CEFolder.getCurrentProject(), script, true) == null
						&& page instanceof IExportSettingsBasePage) {
			((IExportSettingsBasePage) page)
			.setErrorMessage(I18N.PYTHON_SCRIPT_DOES_NOT_EXIST_script.value(script));
			return false;
		}

		return true;
	}

	@Override
	public void redraw(AbstractAdapter<?> adapter) {
		// Unlike validate, this re-check flags an empty script through the non-empty verifier and
		// updates the stored page's status.
		WizardUtilities.updateStatus(page,
				new boolean[] { WizardUtilities.validatorCheck(page, I18N.SCRIPT.value(), getScript(),
						new VerifyListener[] { InputVerifiers.nonEmpty(I18N.MUST_BE_SPECIFIED.value()) }) });
	}

	public UUID getUUID() {
		if (uuid == null) {
			uuid = UUIDGen.newUUID();
		}

		return uuid;
	}

	public AbstractExportContext initExport(AbstractExportContext aSettings) throws Throwable {
		// Module-level code of the script sees __name__ as "__export__" while it is executed
		// below.
		getPython().set("__name__", new PyString("__export__"));

		try {
			// exec reports failure by returning a Throwable; that value is logged and rethrown,
			// and anything exec throws directly is also logged and rethrown, so initExport stops
			// before any hook runs.
			final Throwable t = JythonPlugin.exec(new HashMap<String, Object>(), //
					getPython(), new File(script), new File[] { JythonPlugin.getCacheDir() }, new String[] {});
			if (t != null) {
				LOG.warning(t);
				throw t;
			}
		} catch (final Throwable t) {
			LOG.warning(t);
			throw t;
		}

		// create mapping at the Java side
		getPython().set(ScriptModelExportContext.CTX,
				PythonBridge.register(new JObjectId(getUUID(), -1), aSettings));

		// The settings object passed in, not necessarily this, is what the script receives as its
		// context, registered under this context's UUID with sub-id -1.
		if (getPython().get(ScriptModelExportContext.PY_INIT_EXPORT) instanceof PyFunction) {
			// call script
			getPython().exec(ScriptModelExportContext.PY_INIT_EXPORT + "(" + ScriptModelExportContext.CTX + ")");
		}

		// The flags are read after initExport has run, so hooks that initExport itself defines are
		// also picked up.
		hasInitModel = getPython().get(ScriptModelExportContext.PY_INIT_MODEL) instanceof PyFunction;
		hasFinishModel = getPython().get(ScriptModelExportContext.PY_FINISH_MODEL) instanceof PyFunction;
		hasFinishExport = getPython().get(ScriptModelExportContext.PY_FINISH_EXPORT) instanceof PyFunction;
		return this;
	}

	/**
	 * Binds the shape under its UUID and sub-object id even when the script has no initModel,
	 * because finishModel later passes the same variable to the script.
	 */
	public void initModel(IDerivable aDerivable) {
		// create mapping at the Java side
		getPython().set(ScriptModelExportContext.SHAPE,
				PythonBridge.register(
						new JObjectId(aDerivable.getUUID(),
								aDerivable.getSubObjId()),
						aDerivable));

		if (hasInitModel) {
			getPython().exec(ScriptModelExportContext.PY_INIT_MODEL + "(" + ScriptModelExportContext.CTX + ", "
					+ ScriptModelExportContext.SHAPE + ")");
		}
	}

	/**
	 * The model is registered only when the hook exists; the shape variable still holds the shape
	 * bound by the preceding initModel, so initModel must be called first for each model.
	 */
	public void finishModel(DerivationContext derivationContext) {
		if (hasFinishModel) {
			getPython().set(ScriptModelExportContext.MODEL, PythonBridge.register(
					new JObjectId(derivationContext.getUUID(), -1), derivationContext));

			// call script
			getPython().exec(ScriptModelExportContext.PY_FINISH_MODEL + "(" + ScriptModelExportContext.CTX + ", "
					+ ScriptModelExportContext.SHAPE + ", " + ScriptModelExportContext.MODEL + ")");
		}
	}

	/**
	 * Removes a hook global so a later export in the same interpreter does not see this script's
	 * functions. A NameError, meaning the name was never defined, is expected and ignored; other
	 * failures are logged and never propagated.
	 */
	private void deletePyFunc(String funcName) {
		try {
			getPython().exec("del " + funcName);
		} catch (final PyException e) {
			if (e.type.toString().compareToIgnoreCase("<type 'exceptions.NameError'>") != 0) {
				LOG.warning("unexpected python exception", e);
			}
		} catch (final Throwable e) {
			LOG.warning(e);
		}
	}

	/**
	 * initExport is always deleted, since its presence is never recorded. If the script's
	 * finishExport raises, the exception propagates, but the finally block still deletes the
	 * function.
	 */
	public void finishExport() {
		deletePyFunc(ScriptModelExportContext.PY_INIT_EXPORT);
		if (hasInitModel) {
			deletePyFunc(ScriptModelExportContext.PY_INIT_MODEL);
		}
		if (hasFinishModel) {
			deletePyFunc(ScriptModelExportContext.PY_FINISH_MODEL);
		}
		if (hasFinishExport) {
			try {
				getPython().exec(ScriptModelExportContext.PY_FINISH_EXPORT + "(" + ScriptModelExportContext.CTX + ")");
			} finally {
				deletePyFunc(ScriptModelExportContext.PY_FINISH_EXPORT);
			}
		}
	}

	@ScriptMethod(name = "load", description = "Load the named settings from the current scene file.")
	public ScriptModelExportContext load(
			@ScriptArgument(name = "name", description = "The name of the settings to load.") String name) {
		// With no current scene model nothing is loaded, yet this is still returned so Python
		// calls can chain.
		final CEModel model = CEModelProvider.getDefault().getCurrentModel();

		if (model != null) {
			AdaptableHelper.load(model, ScriptModelExportContext.class, name, this);
		}

		return this;
	}

	@ScriptMethod(name = "save", description = "Save the named settings to the current scene file.")
	public void save(
			@ScriptArgument(name = "name", description = "The name of the settings to save.") String name) {
		final CEModel model = CEModelProvider.getDefault().getCurrentModel();

		if (model != null) {
			AdaptableHelper.store(model, ScriptModelExportContext.class, name, this);

		}
	}

	/**
	 * Prefers the interpreter of a running CE "export" script thread, so hooks run where the
	 * calling script lives; otherwise a new interpreter is created with the current script as its
	 * argument, so script must be set before the first call.
	 */
	private IPythonInterpreter getPython() {
		if (python == null) {
			python = findExportingInterpreter();

			if (python == null) {
				python = JythonPlugin.newPythonInterpreter(new String[] { script }, 0, JythonPlugin.DEFAULT__NAME__);;
			}
		}

		return python;
	}

	private static IPythonInterpreter findExportingInterpreter() {
		// Scans all threads and returns the first JProcess currently inside the CE "export"
		// invocation, or null if there is none.
		for (final Thread thread : ThreadUtilities.getAllThreads()) {
			if (thread instanceof JProcess && "CE".equals(((JProcess) thread).getCurrTypeName())
					&& "export".equals(((JProcess) thread).getCurrInvocationName())) {
				return ((JProcess) thread).getPython();
			}
		}

		return null;
	}

	@Override
	public AbstractExportContext copySettings(final AbstractExportContext settings) {
		// Copies only the script path into the target and always returns null.
		if (settings instanceof ScriptModelExportContext) {
			((ScriptModelExportContext) settings).script = script;
		}

		return null;
	}

	public DerivationContext[] initScriptExport(IProgressMonitor monitor, AbstractExportContext settings,
			List<IDerivable> shapes) throws Throwable {
		// init export
		monitor.subTask(I18N.RUNNING_script_INITEXPORT.value(script));
		// The path comes from settings, which may be a different object than this. If the path
		// does not resolve or the file is missing, initExport is silently skipped and the hook
		// flags keep their previous values.
		final IFile file = CEProjectFolders.resolveFile(CEFolder.SCRIPTS, CEFolder.getCurrentProject(),
				settings.getScript(), true);
		if (file != null) {
			final String fileName = WorkspaceResources.toFile(file).getAbsolutePath();
			if (fileName != null) {
				if (new File(fileName).exists()) {
					try {
						// The absolute file path replaces the workspace path, because initExport
						// opens the script as a plain java.io.File.
						setScript(fileName);
						initExport(settings);
					} catch (final Throwable t) {
						throw t;
					}
				}
			}
		}
		// init all models
		final DerivationContext[] result = new DerivationContext[shapes.size()];
		// The body runs in the SWT domain and fills result index by index, so result[i] always
		// belongs to shapes.get(i), with each context placed at the scene model's origin.
		@SuppressWarnings("unused")
		final EXE.SYNC<Object> sync = new EXE.SYNC<Object>(ExecDomain.SWT) {
			@Override
			public void run() {
				final CEModel model = CEModelProvider.getDefault().getCurrentModel();
				for (int i = 0; i < result.length; i++) {
					final IDerivable shape = shapes.get(i);
					result[i] = new DerivationContext(shape, model.getOrigin());
				}
			}
		};
		return result;
	}

	public void finishScriptExport(IProgressMonitor monitor, final Throwable[] exportError, List<IDerivable> shapes,
			GenerateJob job, DerivationContext[] modelArray) {
		// A null job passes null errors, which makes the overload below skip every per-model hook
		// while still disposing the models and running finishExport.
		finishScriptExport(monitor, exportError, shapes, job != null ? job.getExceptions() : null, new GetReports() {
			@Override
			public Map<String, List<Object>> getReports(int i) {
				return job != null ? job.getReports(i) : null;
			}

		}, modelArray);
	}

	public void finishScriptExport(IProgressMonitor monitor, final Throwable[] exportError, List<IDerivable> shapes, Throwable[] jobError, GetReports reports,
			DerivationContext[] modelArray) {
		// If an export error is already set, it overwrites every per-shape error, so no model is
		// finished. For example, with error E and three shapes, all three entries become E and
		// exportError[0] stays E.
		if (jobError != null) {
			final Throwable error = exportError[0];

			if (error != null) {
				for (int i = 0; i < jobError.length; i++) {
					jobError[i] = error;
				}
			}

			// jobError is indexed by model index, so it must be at least as long as modelArray. A
			// failing shape stores its error in exportError[0], so the last failing shape wins.
			// Cancelling ends the loop, but disposal and finishExport below still run.
			for (int i = 0; i < modelArray.length; i++) {
				Throwable t = jobError[i];
				if (t == null) {
					if (monitor.isCanceled()) {
						break;
					}
					// finish model
					initModel(shapes.get(i));
					modelArray[i].setReports(reports.getReports(i), true);
					finishModel(modelArray[i]);
				} else {
					exportError[0] = t;
				}
			}
		}
		// dispose all models
		@SuppressWarnings("unused")
		final EXE.ASYNC<Object> async = new EXE.ASYNC<Object>(ExecDomain.SWT) {
			@Override
			public void run() {
				for (final DerivationContext context : modelArray) {
					context.dispose();
				}
			}

		};
		// finish export
		monitor.subTask(I18N.RUNNING_script_FINISHEXPORT.value(script));
		finishExport();
	}

	/**
	 * Runs the whole export forked and cancellable. Any throwable inside is wrapped as "Export
	 * script execution failed." and rethrown once run returns; on success an empty ExportResult is
	 * returned.
	 */
	public ExportResult doExport(final IRunnableContext context, final ExportSelection selection) throws Throwable {
		final ExportResult[] result = new ExportResult[] { new ExportResult() };
		final Throwable[] exportError = new Throwable[1];
		// run shape generation in background
		context.run(true, true, //
				new IRunnableWithProgress() {
			@Override
			public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				try {
					// collect derivables
					final List<IDerivable> shapes = new ArrayList<IDerivable>(selection.size());
					// Selected items that are not IDerivable are left out of the export.
					for (final IExportable export : selection) {
						if (export instanceof IDerivable) {
							shapes.add((IDerivable) export);
						}
					}

					final DerivationContext[] modelArray = initScriptExport(monitor,
							ScriptModelExportContext.this, shapes);
					// create job
					final GenerateJob[] job = new GenerateJob[1];

					@SuppressWarnings("unused")
					final EXE.SYNC<Object> sync = new EXE.SYNC<Object>(ExecDomain.SWT) {
						@Override
						public void run() {
							try {
								final CEModelGenerateContext ctx = new CEModelGenerateContext(
										CEModelProvider.getDefault().getCurrentModel(), shapes);

								// Job creation happens in the SWT domain. If it fails, the error
								// is stored, generation is skipped and job[0] stays null, yet
								// finishScriptExport still runs below so that finishExport and
								// cleanup happen.
								job[0] = new GenerateJob(null,
										ctx, new EncoderOptionsList(EnumSet.of(IDerivable.Generate.FULL_REPORTS), new Object[0]), //
										null,
										null);
							} catch (final Throwable t) {
								exportError[0] = t;
							}
						}
					};

					if (exportError[0] == null) {
						job[0].generate(monitor);
					}

					// write shapes
					finishScriptExport(monitor, exportError, shapes, job[0], modelArray);
				} catch (final Throwable t) {
					exportError[0] = new Exception("Export script execution failed.", t);
				}
			}
		});

		if (exportError[0] != null) {
			throw exportError[0];
		}

		return result[0];
	}

	public static Map<String, String> getNameMap(final EncoderInfo encoderInfo) {
		final Map<String, String> result = new HashMap<String, String>();

		try {
			for (final String encoderOption : encoderInfo.getKeys()) {
				final ISimpleAnnotated sa = encoderInfo.getAnnotation(encoderOption);
				if (sa != null) {
					final Annotation a = sa.getAnnotation("@Label");
					if (a != null) {
						result.put(PythonBridge.fieldName(a.getParam(0).evalStr()), encoderOption);
					}
				}
			}
			return result;
		} catch (final Throwable t) {
			LOG.warning(t);
		}

		return result;
	}

	/**
	 * Maps every enum value's string form to its item label across all options; if two options
	 * share a value string, the later option overwrites it. On error the partial map is returned.
	 */
	public static Map<String, String> getEnumMap(final EncoderInfo encoderInfo) {
		final Map<String, String> result = new HashMap<String, String>();

		try {
			for (final String encoderOption : encoderInfo.getKeys()) {
				final Annotation.EnumRange enumRange = encoderInfo.getOption(encoderOption).getEnumRange();
				if (enumRange != null) {
					for (int i = 0; i < enumRange.items.length; i++) {
						result.put(enumRange.values[i].toString(), enumRange.items[i]);
					}
				}
			}
			return result;
		} catch (final Throwable t) {
			LOG.warning(t);
		}

		return result;
	}

	@Override
	public Map<String, ScriptTypesRegistry.TypeInfo> getTypeInfos() {
		final Map<String, ScriptTypesRegistry.TypeInfo> extending = new HashMap<String, ScriptTypesRegistry.TypeInfo>();

		for (final EncoderInfo encoderInfo : CEClient.getEncoderInfos()) {
			// reject all encoders that are not geometry or material encoders, or that
			// do not support CE export
			if ((encoderInfo.getContentType() == AbstractCodecInfo.ContentType.CT_GEOMETRY
					|| encoderInfo.getContentType() == AbstractCodecInfo.ContentType.CT_MATERIAL)
					&& encoderInfo.isCEExport()) {
				final Map<String, String> map = getNameMap(encoderInfo);
				final Map<String, String> enumMap = getEnumMap(encoderInfo);

				for (final String extension : encoderInfo.getFileExtensions()) {
					if (extension.isEmpty()) {
						LOG.warning("PRT encoder " + encoderInfo + "is not compatible with CityEngine scripting (it has no valid file extension definition).");
						continue;
					}

					// Prototype instance handed to the TypeInfo, already bound to this encoder's
					// export ID.
					final PRTModelExportContext exportContext = new PRTModelExportContext();
					exportContext.patchExportID(encoderInfo.getID());

					final String newClassName;
					if (extension.equals("3ws")) {
						newClassName = "CEWebScene";
					} else if ((extension.equals("spk") || extension.equals("slpk")) && encoderInfo.getID().contains("I3S")) {
						newClassName = "SPKMesh";
					} else if (extension.equals("udatasmith")) {
						newClassName = "Unreal";
					} else if (extension.equals("glb") || extension.equals("gltf")) {
						newClassName = "GLTF";
					} else if (extension.equals("shapebuffer")) {
						newClassName = "FGDB";
					} else if (extension.equals("usda") || extension.equals("usdc") || extension.equals("usdz")) {
						newClassName = "USD";
					} else {
						newClassName = extension.toUpperCase();
					}

					extending.put(
							encoderInfo.getID() + newClassName,
							new ScriptTypesRegistry.TypeInfo(newClassName + ScriptModelExportContext.PY_EXPORT_CONTEXT_SUFFIX,
									PRTModelExportContext.class,
									encoderInfo.getDescription(), exportContext,
									true,
									false) {
								@Override
								public String patchScriptGetSetName(String name) {
									// Strips leading digits, maps a label back to its option key
									// when one is known, and cleans the result into an identifier;
									// e.g. "12Foo" becomes "Foo", then the key for label "Foo" if
									// the name map has it.
									int leadingDigits = 0;
									while (Character.isDigit(name.charAt(leadingDigits))) {
										leadingDigits++;
									}
									name = name.substring(leadingDigits);
									final String label = map.get(name);
									name = label == null ? name : label;
									return TextUtilities.cleanForIdNoDots(name);
								}

								@Override
								public String patchScriptEnumItem(String string) {
									// Translates an enum value string into its item label; unknown
									// strings are passed through unchanged.
									String result = enumMap.get(string);
									return result == null ? string : result;
								}

								@Override
								public Object newInstance() throws InstantiationException, IllegalAccessException {
									final PRTModelExportContext ctx = new PRTModelExportContext();
									ctx.patchExportID(encoderInfo.getID());
									ExecDomain.SWT.schedule( //
											new GuardedRunnable() {
												@Override
												protected void runGuarded() throws Throwable {
													ctx.createFields();
												}
											}, //
											Exec.SYNC);
									return ctx;
								}
							});
				}
			}
		}

		KMLModelExportContext.addTypeInfo(extending);

		return extending;
	}

	@Override
	public ITerrainExportSupport.ETerrainMode getTerrainMode() {
		return ITerrainExportSupport.ETerrainMode.TERRAIN_NONE;
	}

	@Override
	public boolean doSimplifyTerrain() {
		return true;
	}

	@Override
	public boolean matchesScript(String currentScriptName, String pythonCacheExportScriptModuleName) {
		// Only the exact module name "com.esri.prt.export" matches; the cache module name argument
		// is ignored.
		return currentScriptName.equals("com.esri.prt.export");
	}
}
