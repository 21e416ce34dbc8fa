// Stand-in for the host application, not product code.
package com.esri.prt.clients.ce;

import com.esri.cgac.AbstractCodecInfo.ContentType;
import com.esri.filegdb.IShapeBuffer.GeometryType;
import com.esri.filegdb.IShapeBuffer.ShapeTypeE;
import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.CEShape;
import com.procedural.cga.CEModelGenerateContext;
import com.procedural.cga.CETransientLayerSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableContext;

/**
 * Stands in for rule generation and the encoders. It calls the delegate's hooks in the host's
 * order: generateInit when the job is created; in generate generateBegin, per start shape
 * visitDerivable and the generation and encoding, then generateEnd and generateExit (always). A start shape's "model" is its footprint
 * extruded by its "height" attribute; under the IDENTITY start rule, for terrains and as error
 * fallback it is the footprint as it is. File encoders write one plain text file (OBJ-like: "#"
 * comment lines, "o", "v", "f"; material encoders "newmtl" blocks), or one per start shape when
 * "fileGranularity" is START_SHAPE; the geodatabase encoder (extension "shapebuffer") writes one
 * Esri shape buffer per start shape and per model. A shape with errors gets cgaError and
 * generateError; with FALLBACK error handling its start shape is written, otherwise it is skipped
 * and its exception slot gets a CEClientException (one slot per shape, the last for the job).
 */
public class GenerateJob {
	private static final String IDENTITY = "IDENTITY";
	private final IPRTDelegate delegate;
	private final IErrorDelegate errorDelegate;
	private final CEModelGenerateContext context;
	private final EncoderOptionsList options;
	private final IDerivable[] derivables;
	private final Throwable[] exceptions;
	private final Map<String, List<Object>>[] reports;
	private int generateErrors;
	/** What generateInit threw; generate rethrows it in place of running the shapes. */
	private Throwable initError;

	/** Without an error delegate, errors go to the delegate if it is one. */
	@SuppressWarnings("unchecked")
	public GenerateJob(IPRTDelegate delegate, CEModelGenerateContext context, EncoderOptionsList options, IErrorDelegate errorDelegate, File outputDir) {
		this.delegate = delegate;
		this.errorDelegate = errorDelegate != null || !(delegate instanceof IErrorDelegate) ? errorDelegate : (IErrorDelegate) delegate;
		this.context = context;
		this.options = options;
		derivables = context.getStartObjects().toArray(new IDerivable[0]);
		exceptions = new Throwable[derivables.length + 1];
		reports = new Map[derivables.length];
		for (int i = 0; i < reports.length; i++)
			reports[i] = new LinkedHashMap<String, List<Object>>();
		try {
			if (delegate != null)
				delegate.generateInit(this, options);
		} catch (Throwable t) {
			initError = t;
		}
	}

	public IDerivable[] getDerivables() {
		return derivables;
	}

	public void generate(IRunnableContext runnableContext) throws InvocationTargetException, InterruptedException {
		runnableContext.run(true, true, this::generate);
	}

	public void generate(IProgressMonitor monitor) {
		monitor.beginTask("Generating", derivables.length);
		try {
			Encoder encoder = null;
			if (initError != null)
				throw initError;
			if (delegate != null) {
				delegate.generateBegin(this);
				if (!options.isEmpty()) {
					EncoderOptions eo = options.getLast();
					String[] extensions = eo.getEncoderInfo().getFileExtensions();
					encoder = extensions.length > 0 && extensions[0].equals("shapebuffer") ? new ShapeBuffers(eo) : new TextFiles(eo);
				}
			}
			for (int i = 0; i < derivables.length && !monitor.isCanceled(); i++) {
				try {
					generate(i, encoder);
				} catch (Throwable t) {
					exceptions[i] = t;
					error(i, String.valueOf(t));
				}
				monitor.worked(1);
			}
			if (encoder != null)
				encoder.finish();
			if (delegate != null)
				delegate.generateEnd(this);
		} catch (Throwable t) {
			exceptions[derivables.length] = t;
		} finally {
			try {
				if (delegate != null)
					delegate.generateExit(this);
			} catch (Throwable t) {
				if (exceptions[derivables.length] == null)
					exceptions[derivables.length] = t;
			}
		}
		monitor.done();
	}

	private void generate(int i, Encoder encoder) throws IOException {
		IDerivable d = derivables[i];
		MegaMap megaMap = new MegaMap();
		if (delegate != null)
			delegate.visitDerivable(this, megaMap, d);
		CEShape shape = d instanceof CEShape ? (CEShape) d : null;
		RuleFile ruleFile = context.getRuleFile(d);
		String startRule = context.getStartRule(ruleFile, d);
		boolean terrain = d instanceof CETransientLayerSource, identity = IDENTITY.equals(startRule);
		List<String> errors = shape == null || identity || terrain ? Collections.<String>emptyList() : shape.errors;
		String state = terrain ? "terrain " + d.getLabel(null) : identity ? "start shape (IDENTITY rule)" : "model";
		if (!errors.isEmpty()) {
			String message = String.join("; ", errors);
			if (errorDelegate != null)
				for (String e : errors)
					errorDelegate.cgaError(i, 0, CEClient.CGAErrorLevel.CGAERROR, 0, 0, e);
			error(i, message);
			if (context.getErrorHandling() != IPRTDelegate.ErrorHandling.FALLBACK) {
				exceptions[i] = new CEClientException(CEClient.Status.STATUS_NOT_ALL_IS_GENERATED);
				return;
			}
			state = "start shape (error fallback: " + message + ")";
		} else if (shape != null && !identity && !terrain && (encoder == null || encoder.generatesModel(d)))
			report(i, encoder == null ? -1 : encoder.part(d), shape.reports);
		if (encoder != null)
			encoder.add(new Item(i, d, megaMap, ruleFile, startRule, state, mesh(shape, state.equals("model"))));
		if (delegate != null)
			delegate.addModel(this, i, i, i, d.getBoundingBox());
	}

	private void error(int i, String message) {
		generateErrors++;
		if (errorDelegate != null)
			errorDelegate.generateError(i, CEClient.Status.STATUS_NOT_ALL_IS_GENERATED, message);
	}

	/** Numbers go out as float reports, booleans as bool reports, the rest as strings. */
	private void report(int i, int part, Map<String, Object> values) {
		for (Map.Entry<String, Object> e : values.entrySet()) {
			Object v = e.getValue() instanceof Number ? (Object) ((Number) e.getValue()).doubleValue() : e.getValue();
			reports[i].computeIfAbsent(e.getKey(), k -> new ArrayList<Object>()).add(v);
			if (errorDelegate == null)
				continue;
			if (v instanceof Double)
				errorDelegate.cgaReportFloat(i, part, e.getKey(), (Double) v);
			else if (v instanceof Boolean)
				errorDelegate.cgaReportBool(i, part, e.getKey(), (Boolean) v);
			else
				errorDelegate.cgaReportString(i, part, e.getKey(), String.valueOf(v));
		}
	}

	public Throwable[] getExceptions() {
		return exceptions;
	}

	public Map<String, List<Object>> getReports(int shape) {
		return reports[shape];
	}

	public int getGenerateErrorsCount() {
		return generateErrors;
	}

	/** The footprint (faces: the footprint, or bottom, top and walls when extruded by "height"). */
	private static Mesh mesh(CEShape shape, boolean extrude) {
		Mesh m = new Mesh();
		int n = shape == null ? 0 : shape.footprint.size();
		if (n == 0)
			return m;
		Object h = shape.attributes.get("height");
		double height = extrude && h instanceof Number ? ((Number) h).doubleValue() : 0;
		int[] bottom = new int[n], top = new int[n];
		for (int j = 0; j < n; j++) {
			m.vertices().add(shape.footprint.get(j).clone());
			bottom[j] = height == 0 ? j : n - 1 - j;
			top[j] = n + j;
		}
		if (height == 0) {
			m.faces().add(bottom);
			return m;
		}
		for (double[] p : shape.footprint)
			m.vertices().add(new double[] { p[0], p[1] + height, p[2] });
		m.faces().add(bottom);
		m.faces().add(top);
		for (int j = 0; j < n; j++)
			m.faces().add(new int[] { j, (j + 1) % n, n + (j + 1) % n, n + j });
		return m;
	}

	private static String text(Object value) {
		if (value == null || !value.getClass().isArray())
			return String.valueOf(value).replace("\n", "\\n");
		StringBuilder b = new StringBuilder("[");
		for (int k = 0; k < Array.getLength(value); k++)
			b.append(k == 0 ? "" : ", ").append(text(Array.get(value, k)));
		return b.append(']').toString();
	}

	private static String num(double v) {
		return BigDecimal.valueOf(v).setScale(6, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString().replaceAll("^-0$", "0");
	}

	/** The per-coordinate minimum or maximum of the points (zeros for none). */
	private static double[] bounds(List<double[]> points, boolean min) {
		double[] r = points.isEmpty() ? new double[3] : points.get(0).clone();
		for (double[] p : points)
			for (int c = 0; c < 3; c++)
				r[c] = min ? Math.min(r[c], p[c]) : Math.max(r[c], p[c]);
		return r;
	}

	private record Mesh(List<double[]> vertices, List<int[]> faces) {
		Mesh() {
			this(new ArrayList<double[]>(), new ArrayList<int[]>());
		}
	}

	/** One generated start shape, as the encoders get it. */
	private record Item(int index, IDerivable derivable, MegaMap megaMap, RuleFile ruleFile, String startRule, String state, Mesh mesh) {
	}

	private abstract class Encoder {
		final EncoderOptions eo;
		final EncoderInfo info;

		Encoder(EncoderOptions eo) {
			this.eo = eo;
			info = eo.getEncoderInfo();
		}

		/** The value of the per-layer option for the shape's layer (found by "layerUID"), or null. */
		Object perLayer(String key, IDerivable d) {
			Object uids = eo.get("layerUID"), values = eo.get(key);
			CELayer layer = d instanceof CEShape ? ((CEShape) d).layer : null;
			if (layer != null && uids instanceof String[] && values != null && values.getClass().isArray())
				for (int k = 0; k < ((String[]) uids).length && k < Array.getLength(values); k++)
					if (layer.getUUIDString().equals(((String[]) uids)[k]))
						return Array.get(values, k);
			return null;
		}

		/** The shape part index that streams and reports carry (-1: the whole shape). */
		int part(IDerivable d) {
			return -1;
		}

		boolean generatesModel(IDerivable d) {
			return true;
		}

		abstract void add(Item item) throws IOException;

		void finish() throws IOException {
		}

		/** Writes one stream through the delegate and reports it; statsFirst for delegates that log with the next write. */
		void write(String name, byte[] data, int[] shapes, Map<String, Object> stats, boolean statsFirst) throws IOException {
			if (statsFirst && errorDelegate != null)
				errorDelegate.logStats(name, shapes, info.getContentType(), stats);
			IPRTDelegate.OpenMode mode = "SKIP".equals(eo.get("existingFiles")) ? IPRTDelegate.OpenMode.IF_NOT_EXISTING : IPRTDelegate.OpenMode.ALWAYS;
			OutputStream out = delegate.createStream(info.getID(), info.getContentType(), name, mode);
			try {
				out.write(data);
			} finally {
				delegate.closeStream(out, shapes);
			}
			if (!statsFirst && errorDelegate != null)
				errorDelegate.logStats(name, shapes, info.getContentType(), stats);
		}
	}

	/** Plain text files: the options, then one block per shape. */
	private final class TextFiles extends Encoder {
		private final boolean perShape = "START_SHAPE".equals(eo.get("fileGranularity"));
		private final boolean material = info.getContentType() == ContentType.CT_MATERIAL;
		private final List<Item> items = new ArrayList<Item>();
		private final String baseName;

		TextFiles(EncoderOptions eo) {
			super(eo);
			Object name = eo.get("baseName");
			baseName = name instanceof String && !((String) name).isEmpty() ? (String) name : info.getEncoderName();
		}

		/** Shapes of a layer whose per-layer "layerEnabled" is false are left out. */
		@Override
		void add(Item item) throws IOException {
			if (Boolean.FALSE.equals(perLayer("layerEnabled", item.derivable())))
				return;
			if (perShape)
				writeFile(baseName + "_" + item.derivable().getLabel(null).replaceAll("[^A-Za-z0-9._-]", "_"), Collections.singletonList(item));
			else
				items.add(item);
		}

		@Override
		void finish() throws IOException {
			if (!perShape)
				writeFile(baseName, items);
		}

		private void writeFile(String name, List<Item> list) throws IOException {
			StringBuilder b = new StringBuilder("# ").append(info.getEncoderName()).append(" (").append(info.getID()).append("), stand-in engine output\n");
			for (Map.Entry<String, Object> e : eo.entrySet())
				b.append("# option ").append(e.getKey()).append(" = ").append(text(e.getValue())).append('\n');
			int[] shapes = new int[list.size()], counts = new int[list.size()], faces = new int[list.size()];
			String[] labels = new String[list.size()];
			int vertexBase = 1;
			for (int k = 0; k < list.size(); k++) {
				Item it = list.get(k);
				shapes[k] = it.index();
				labels[k] = it.derivable().getLabel(null);
				b.append(material ? "newmtl " : "o ").append(labels[k]).append("\n# shape ").append(it.index()).append(": ").append(it.state()).append('\n');
				b.append("# layer coordinates");
				for (AbstractCallbacks.CoordSelector c : AbstractCallbacks.CoordSelector.values())
					b.append(' ').append(num(delegate.getLayerCoord(it.index(), c, 0, 0, 0)));
				b.append("\n# rule file ").append(it.ruleFile()).append(", start rule ").append(it.startRule()).append('\n');
				for (Map.Entry<String, Object> e : it.megaMap().entrySet())
					b.append("# ").append(e.getKey()).append(" = ").append(text(e.getValue())).append('\n');
				if (material) {
					if (it.derivable() instanceof CEShape)
						for (Map.Entry<String, Object> e : ((CEShape) it.derivable()).attributes.entrySet())
							if (!e.getKey().startsWith("/ce/")) {
								b.append(e.getKey()).append(' ').append(text(e.getValue())).append('\n');
								counts[k]++;
							}
					continue;
				}
				double[] offset = offset(it);
				for (double[] v : it.mesh().vertices())
					b.append("v ").append(num(v[0] + offset[0])).append(' ').append(num(v[1] + offset[1])).append(' ').append(num(v[2] + offset[2])).append('\n');
				for (int[] f : it.mesh().faces()) {
					b.append('f');
					for (int v : f)
						b.append(' ').append(vertexBase + v);
					b.append('\n');
				}
				vertexBase += counts[k] = it.mesh().vertices().size();
				faces[k] = it.mesh().faces().size();
			}
			Map<String, Object> stats = new LinkedHashMap<String, Object>();
			stats.put("Name", labels);
			stats.put(material ? "Attributes" : "Vertices", counts);
			if (!material)
				stats.put("Faces", faces);
			write(name + "." + info.getFileExtensions()[0], b.toString().getBytes(StandardCharsets.UTF_8), shapes, stats, false);
		}

		/** "globalOffset" plus the "localOffset" anchor (centroid or bottom centroid of the model or start shape) moved to zero. */
		private double[] offset(Item it) {
			double[] o = eo.get("globalOffset") instanceof double[] g && g.length == 3 ? g.clone() : new double[3];
			String local = String.valueOf(eo.get("localOffset"));
			List<double[]> points = local.startsWith("MODEL") ? it.mesh().vertices()
					: local.startsWith("SHAPE") && it.derivable() instanceof CEShape ? ((CEShape) it.derivable()).footprint : Collections.<double[]>emptyList();
			if (points.isEmpty())
				return o;
			double[] min = bounds(points, true), max = bounds(points, false);
			o[0] -= (min[0] + max[0]) / 2;
			o[1] -= local.endsWith("BOTTOM") ? min[1] : (min[1] + max[1]) / 2;
			o[2] -= (min[2] + max[2]) / 2;
			return o;
		}
	}

	/**
	 * Esri shape buffers, named "&lt;part&gt;_initialshape" and "&lt;part&gt;_model" (part -1: the
	 * whole shape, as with FEATURE_PER_SHAPE; 0: the one leaf shape), each closed for its shape
	 * alone, as the per-layer options encodeInitialShapes (a shape type name) and generateModels ask.
	 */
	private final class ShapeBuffers extends Encoder {

		ShapeBuffers(EncoderOptions eo) {
			super(eo);
		}

		@Override
		int part(IDerivable d) {
			return "FEATURE_PER_LEAF_SHAPE".equals(perLayer("featureGranularity", d)) ? 0 : -1;
		}

		@Override
		boolean generatesModel(IDerivable d) {
			return Boolean.TRUE.equals(perLayer("generateModels", d));
		}

		@Override
		void add(Item it) throws IOException {
			ShapeTypeE type = ShapeTypeE.shapeNull;
			try {
				type = ShapeTypeE.valueOf(String.valueOf(perLayer("encodeInitialShapes", it.derivable())));
			} catch (IllegalArgumentException e) {
				// not a shape type: no start shape feature
			}
			int part = part(it.derivable());
			if (type != ShapeTypeE.shapeNull && it.derivable() instanceof CEShape) {
				List<double[]> footprint = ((CEShape) it.derivable()).footprint;
				int[] face = new int[footprint.size()];
				for (int j = 0; j < face.length; j++)
					face[j] = j;
				write(it, part + "_initialshape", buffer(type, footprint, Collections.singletonList(face)));
			}
			if (generatesModel(it.derivable()))
				write(it, part + "_model", buffer(ShapeTypeE.shapeGeneralMultiPatch, it.mesh().vertices(), it.mesh().faces()));
		}

		private void write(Item it, String name, byte[] buffer) throws IOException {
			Map<String, Object> stats = new LinkedHashMap<String, Object>();
			stats.put("Name", new String[] { it.derivable().getLabel(null) });
			stats.put("Bytes", new int[] { buffer.length });
			write(name, buffer, new int[] { it.index() }, stats, true);
		}

		/**
		 * Polygon/polyline layout: type, box (4 doubles), part and point counts, part starts, x/y
		 * pairs, z range, z values (multipatches add part types after the part starts); all
		 * little endian, one closed ring per face, x east, y north, z up.
		 */
		private byte[] buffer(ShapeTypeE type, List<double[]> vertices, List<int[]> faces) {
			boolean patch = type.getGeometryType() == GeometryType.esriGeometryMultiPatch;
			List<double[]> points = new ArrayList<double[]>();
			int[] parts = new int[faces.size()];
			for (int k = 0; k < parts.length; k++) {
				parts[k] = points.size();
				int[] f = faces.get(k);
				double area = 0;
				for (int j = 0; j < f.length; j++) {
					double[] a = vertices.get(f[j]), b = vertices.get(f[(j + 1) % f.length]);
					area += a[0] * -b[2] - b[0] * -a[2];
				}
				for (int j = 0; j <= f.length; j++) {
					double[] v = vertices.get(f[(area > 0 && !patch ? f.length - j : j) % f.length]);
					points.add(new double[] { v[0], 0.0 - v[2], v[1] });
				}
			}
			double[] min = bounds(points, true), max = bounds(points, false);
			ByteBuffer b = ByteBuffer.allocate(44 + parts.length * (patch ? 8 : 4) + points.size() * 24 + 16).order(ByteOrder.LITTLE_ENDIAN);
			b.putInt(type.getCode()).putDouble(min[0]).putDouble(min[1]).putDouble(max[0]).putDouble(max[1]).putInt(parts.length).putInt(points.size());
			for (int p : parts)
				b.putInt(p);
			if (patch)
				for (int k = 0; k < parts.length; k++)
					b.putInt(2);
			for (double[] p : points)
				b.putDouble(p[0]).putDouble(p[1]);
			b.putDouble(min[2]).putDouble(max[2]);
			for (double[] p : points)
				b.putDouble(p[2]);
			return b.array();
		}
	}
}
