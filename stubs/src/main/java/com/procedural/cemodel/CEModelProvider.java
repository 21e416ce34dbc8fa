// Stand-in for the host application, not product code.
package com.procedural.cemodel;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.esri.formats.filegdb.FileGDBImportSession;
import com.procedural.ceattribute.CEFunctionAttributeLayer;
import com.procedural.cemodel.environment.CEPanoramaLayer;
import com.procedural.coords.CoordSysFactory;
import com.procedural.lang.cga.CEProjectFolders;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.corebounce.lib3d2.state.C3DBookmarks;
import org.corebounce.lib3d2.state.C3DLightState;
import org.eclipse.core.resources.IFile;
import org.eclipse.swt.graphics.RGB;

// Holds the open scene; cameras, bookmarks and light come from it. open() reads a scene file
// (<project>/scenes/<name>.cej), one item per line, '#' at a line start or after a blank starts a comment:
//   cs AUTHORITY CODE METRES_PER_UNIT                     e.g. cs EPSG 32632 1.0 (no line: no scene CS)
//   layer NAME [hidden]                                   the following shapes go into it (before any: "Layer")
//   shape NAME e,n[,elev] e,n[,elev] ... [key=value ...]  a start shape; words without '=' continue the
//        previous value; report:key=value is a report, error=message a generation error, rule=FILE and
//        start=RULE set the attributes /ce/rule/ruleFile and /ce/rule/startRule
//   terrain NAME [hidden] [color=r,g,b] [alpha=a]         a terrain (function attribute) layer
//   panorama NAME ENV_IMAGE REFL_IMAGE                    images under <project>/maps/ (without the line: no images)
//   camera|bookmark NAME perspective|ortho x,y,z poi_x,poi_y,poi_z ANGLE   (world coordinates)
//   settings "STORE_KEY" {"field id": value, ...}         named settings, written by save()
//   import SESSION | domain ... | dataset ... | relationship ...   a geodatabase import (FileGDBImportSession.read)
// A shape point e,n is easting, northing in scene units; its world point (x east, y up, z south) is
// x = e, y = elev (0 when left out), z = -n. Names hold no blanks. Values that read as numbers give Double, true/false Boolean.
public class CEModelProvider {
	private static final CEModelProvider DEFAULT = new CEModelProvider();
	private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
	private static final JsonFactory JSON = new JsonFactory();

	public CEModel currentModel;

	public static CEModelProvider getDefault() {
		return DEFAULT;
	}

	public CEModel getCurrentModel() {
		return currentModel;
	}

	public IFile getFile(CEModel model) {
		return model == null || model.file == null ? null : (IFile) CEProjectFolders.toResource(model.file);
	}

	public C3DBookmarks getCameras() {
		return currentModel.cameras;
	}

	public C3DBookmarks getBookmarks() {
		return currentModel.bookmarks;
	}

	public C3DLightState getLightState() {
		return currentModel.lightState;
	}

	// Reads the scene and makes it the current model (and so the active scene editor).
	public CEModel open(File sceneFile) throws IOException {
		CEModel model = new CEModel();
		CELayer layer = null;
		int lineNo = 0;
		for (String line : Files.readAllLines(sceneFile.toPath(), StandardCharsets.UTF_8)) {
			lineNo++;
			String[] w = (line.startsWith("settings ") ? line : line.replaceAll("(^|\\s)#.*", "")).trim().split("\\s+");
			try {
				switch (w[0]) {
				case "":
					break;
				case "cs":
					model.sceneCS = CoordSysFactory.create(w[1], w[2], w.length > 3 ? Double.parseDouble(w[3]) : 1.0);
					break;
				case "layer":
					model.layers.add(layer = new CELayer(w[1]));
					layer.visible = !values(w, 2, null, null).containsKey("hidden");
					break;
				case "terrain":
					CEFunctionAttributeLayer terrain = new CEFunctionAttributeLayer(w[1]);
					terrain.terrain = true;
					Map<String, Object> options = values(w, 2, null, null);
					terrain.visible = !options.containsKey("hidden");
					double[] c = point((String) options.getOrDefault("color", "255,255,255"));
					terrain.color = new RGB((int) c[0], (int) c[1], (int) c[2]);
					terrain.alpha = ((Number) options.getOrDefault("alpha", 1.0)).doubleValue();
					model.layers.add(terrain);
					break;
				case "import":
				case "domain":
				case "dataset":
				case "relationship":
					FileGDBImportSession.read(model, layer, w);
					break;
				case "panorama":
					model.layers.add(new CEPanoramaLayer(w[1], w[2], w[3]));
					break;
				case "camera":
				case "bookmark":
					(w[0].equals("camera") ? model.cameras : model.bookmarks).getAll()
							.add(new C3DBookmarks.Bookmark(w[1], w[2].equals("perspective"), point(w[3]), point(w[4]), Double.parseDouble(w[5])));
					break;
				case "shape":
					if (layer == null)
						model.layers.add(layer = new CELayer("Layer"));
					CEShape shape = new CEShape(model, layer, w[1]);
					int i = 2;
					for (; i < w.length && !w[i].contains("="); i++) {
						double[] p = point(w[i]);
						shape.footprint.add(new double[] { p[0], p.length > 2 ? p[2] : 0, 0.0 - p[1] });
					}
					shape.attributes.putAll(values(w, i, shape.reports, shape.errors));
					layer.shapes.add(shape);
					break;
				case "settings":
					try (JsonParser p = JSON.createParser(line.substring(9))) {
						p.nextToken();
						String key = p.getText();
						model.storedObjects.put(key, p.nextToken() == JsonToken.START_OBJECT ? object(p, false) : new LinkedHashMap<>());
					}
					break;
				default:
					throw new IOException("unknown item '" + w[0] + "'");
				}
			} catch (RuntimeException e) {
				throw new IOException(sceneFile + ":" + lineNo + ": cannot read '" + line.trim() + "'", e);
			}
		}
		// Like every scene of the host, a scene always has a panorama layer (without images unless given).
		if (model.findLayers(CEPanoramaLayer.class).isEmpty())
			model.layers.add(new CEPanoramaLayer("Panorama", null, null));
		// A layer keeps its UUID from one load of the scene to the next, as the host keeps it in the scene:
		// derived from the scene file's name, the layer's name and its place among the layers of that name.
		Map<String, Integer> named = new HashMap<>();
		for (CELayer l : model.layers)
			l.uuid = UUID.nameUUIDFromBytes((sceneFile.getName() + '\0' + l.name + '\0' + named.merge(l.name, 1, Integer::sum)).getBytes(StandardCharsets.UTF_8));
		model.file = sceneFile.getAbsoluteFile();
		currentModel = model;
		return model;
	}

	// key=value words from index i. On a shape line (reports/errors given) a word without '=' continues the
	// previous value, report:key and error go to the reports and errors, rule and start become the rule
	// attributes; on other lines such a word is a flag (value true).
	private static Map<String, Object> values(String[] w, int i, Map<String, Object> reports, List<String> errors) {
		Map<String, String> texts = new LinkedHashMap<>();
		String key = null;
		for (; i < w.length; i++) {
			int eq = w[i].indexOf('=');
			if (eq < 0 && key != null && errors != null) {
				texts.put(key, texts.get(key) + " " + w[i]);
				continue;
			}
			key = (eq < 0 ? w[i] : w[i].substring(0, eq)) + (errors != null && w[i].startsWith("error=") ? "\0" + i : "");
			texts.put(key, eq < 0 ? "true" : w[i].substring(eq + 1));
		}
		Map<String, Object> result = new LinkedHashMap<>();
		texts.forEach((k, text) -> {
			Object value = NUMBER.matcher(text).matches() ? (Object) Double.valueOf(text) : text.equals("true") || text.equals("false") ? (Object) Boolean.valueOf(text) : text;
			if (errors != null && k.startsWith("error\0"))
				errors.add(text);
			else if (reports != null && k.startsWith("report:"))
				reports.put(k.substring(7), value);
			else
				result.put(errors != null && k.equals("rule") ? "/ce/rule/ruleFile" : errors != null && k.equals("start") ? "/ce/rule/startRule" : k, value);
		});
		return result;
	}

	private static double[] point(String text) {
		String[] parts = text.split(",");
		double[] result = new double[parts.length];
		for (int i = 0; i < parts.length; i++)
			result[i] = Double.parseDouble(parts[i]);
		return result;
	}

	// A value; an object gives a LinkedHashMap, an array a typed array or, inside an object (lists), an ArrayList.
	private static Object read(JsonParser p, boolean lists) throws IOException {
		switch (p.currentToken()) {
		case VALUE_STRING:
			return p.getText();
		case VALUE_NUMBER_INT:
			return p.getNumberValue();
		case VALUE_NUMBER_FLOAT:
			return p.getDoubleValue();
		case VALUE_TRUE:
		case VALUE_FALSE:
			return p.getBooleanValue();
		case START_OBJECT:
			return object(p, true);
		case START_ARRAY:
			List<Object> items = new ArrayList<>();
			while (p.nextToken() != JsonToken.END_ARRAY)
				items.add(read(p, lists));
			if (lists)
				return items;
			Class<?> type = items.stream().allMatch(o -> o instanceof Boolean) ? boolean.class : items.stream().allMatch(o -> o instanceof Integer) ? int.class
					: items.stream().allMatch(o -> o instanceof Number) ? double.class : items.stream().allMatch(o -> o instanceof String) ? String.class : Object.class;
			Object array = Array.newInstance(items.isEmpty() ? String.class : type, items.size());
			for (int i = 0; i < items.size(); i++)
				Array.set(array, i, type == double.class ? ((Number) items.get(i)).doubleValue() : items.get(i));
			return array;
		default:
			return null;
		}
	}

	// The fields of the object whose start the parser is at, each value read as read(p, lists) gives it.
	private static Map<String, Object> object(JsonParser p, boolean lists) throws IOException {
		Map<String, Object> map = new LinkedHashMap<>();
		while (p.nextToken() == JsonToken.FIELD_NAME) {
			String name = p.getText();
			p.nextToken();
			map.put(name, read(p, lists));
		}
		return map;
	}

	// Rewrites the scene file's "settings" lines from the model's stored objects (values: strings, booleans,
	// numbers, enums by name, arrays and lists of these, maps of these; anything else by its text). The model does this on every store.
	public void save(CEModel model) throws IOException {
		List<String> lines = new ArrayList<>();
		for (String line : Files.readAllLines(model.file.toPath(), StandardCharsets.UTF_8))
			if (!line.startsWith("settings "))
				lines.add(line);
		for (Map.Entry<String, Map<String, Object>> e : model.storedObjects.entrySet()) {
			StringWriter out = new StringWriter();
			try (JsonGenerator g = JSON.createGenerator(out)) {
				g.writeString(e.getKey());
				write(g, e.getValue());
			}
			lines.add("settings " + out);
		}
		Files.write(model.file.toPath(), lines, StandardCharsets.UTF_8);
	}

	private static void write(JsonGenerator g, Object value) throws IOException {
		if (value == null)
			g.writeNull();
		else if (value instanceof Boolean)
			g.writeBoolean((Boolean) value);
		else if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte)
			g.writeNumber(((Number) value).longValue());
		else if (value instanceof Number)
			g.writeNumber(((Number) value).doubleValue());
		else if (value instanceof Enum)
			g.writeString(((Enum<?>) value).name());
		else if (value.getClass().isArray()) {
			g.writeStartArray();
			for (int i = 0; i < Array.getLength(value); i++)
				write(g, Array.get(value, i));
			g.writeEndArray();
		} else if (value instanceof List) {
			g.writeStartArray();
			for (Object item : (List<?>) value)
				write(g, item);
			g.writeEndArray();
		} else if (value instanceof Map) {
			g.writeStartObject();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				g.writeFieldName(String.valueOf(e.getKey()));
				write(g, e.getValue());
			}
			g.writeEndObject();
		} else
			g.writeString(value.toString());
	}
}
