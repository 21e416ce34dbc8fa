/*
 * Exports a fixed scene to the web scene encoder and inspects models/ws.3ws: the layer option
 * lists, per-shape blocks, and JSON sections cut from the injectJSON option. SCENE holds a grouped
 * building layer, a hidden park layer, two terrains, cameras and bookmarks. export() appends a
 * panorama line and writes the two referenced images into maps on every call. block, json and uris
 * slice that text so the tests can check layer rows, shape attributes, the root camera choice and
 * how panorama textures are embedded.
 */
package com.esri.prt.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import example.ExportExample;

class WebSceneExportTest {

	private static final String WS = "com.esri.prt.codecs.WebSceneEncoder";
	/**
	 * The label "City.Buildings" splits into group City and name Buildings. Ground has a colour of
	 * 204,102,51 and alpha 0.5, while Plain has neither.
	 */
	private static final String[] SCENE = { "cs EPSG 32632 1.0", "layer City.Buildings", "shape Lot1 0,0 10,0 10,10 0,10 height=12 landuse=residential",
			"shape Lot2 20,0 30,0 30,10 20,10 height=8", "layer Parks hidden", "shape Park1 0,20 15,20 15,35 0,35 height=1",
			"terrain Ground color=204,102,51 alpha=0.5", "terrain Plain", "camera Top ortho 0,90,0 0,0,0 60", "camera Cam1 perspective 0,50,100 0,0,0 60",
			"bookmark View1 perspective 10,20,30 0,0,0 45", "bookmark View2 perspective 1,2,3 0,0,0 30" };

	@TempDir
	Path dir;

	/** Exports the scene (with a panorama of an 8x4 JPEG and a 4x2 PNG) and returns the .3ws text. */
	private String export(String panorama, String[] scene, String... args) throws Throwable {
		List<String> lines = new ArrayList<String>(Arrays.asList(scene));
		lines.add(panorama);
		File file = TestScenes.scene(dir, "ws", lines.toArray(new String[0]));
		// Fresh images are all black, and their sizes are chosen so that halving gives 4x2 and
		// 2x1.
		ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "jpg", dir.resolve("maps/sky.jpg").toFile());
		ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_ARGB), "png", dir.resolve("maps/refl.png").toFile());
		List<String> all = new ArrayList<String>(Arrays.asList(file.getPath(), WS));
		all.addAll(Arrays.asList(args));
		ExportExample.Result r = ExportExample.run(all.toArray(new String[0]));
		assertNull(r.error);
		return TestScenes.read(dir.resolve("models/ws.3ws").toFile());
	}

	private String export(String... args) throws Throwable {
		return export("panorama Sky sky.jpg refl.png", SCENE, args);
	}

	/**
	 * start + 1 skips the block's own leading newline, so end finds the next object or falls back
	 * to the end of the text.
	 */
	private static String block(String text, String shape) {
		int start = text.indexOf("\no " + shape + "\n");
		assertTrue(start >= 0, shape);
		int end = text.indexOf("\no ", start + 1);
		return text.substring(start, end < 0 ? text.length() : end);
	}

	/** The JSON after the injected section name. */
	private static String json(String text, String section) {
		String inject = TestScenes.option(text, "injectJSON");
		// Returns null when the section is absent. Tests rely on this to prove a section was left
		// out.
		int at = inject.indexOf(section + ", {");
		if (at < 0)
			return null;
		int end = inject.indexOf("}, ", at);
		// The value starts after the name and ", " (2 characters) and ends at the closing brace.
		// For the last section no "}, " follows, so length - 1 drops the list's closing bracket.
		return inject.substring(at + section.length() + 2, end < 0 ? inject.length() - 1 : end + 1);
	}

	private static List<String> uris(String text) {
		List<String> uris = new ArrayList<String>();
		// String.valueOf turns a missing section into "null", which matches nothing, so the list
		// comes back empty.
		Matcher m = Pattern.compile("\"uri\":\"([^\"]*)\"").matcher(String.valueOf(json(text, "textures")));
		while (m.find())
			uris.add(m.group(1));
		return uris;
	}

	@Test
	void layerPageRowsCarryLabelPartsAndSceneSettingsAndDisabledLayersAreLeftOut() throws Throwable {
		String ws = export("@Parks:Enabled=false", "@City.Buildings:Interaction=LOCKED", "Object Metadata=REPORTS", "Textures=High Quality");
		// Five rows: the panorama Sky, then the two layers, then the terrains. Buildings shows
		// only the part after the dot, with City in the group column.
		assertEquals("[Sky, Buildings, Parks, Ground, Plain]", TestScenes.option(ws, "layerName"));
		assertEquals("[, City, , , ]", TestScenes.option(ws, "layerGroup"));
		assertEquals("[true, true, false, true, true]", TestScenes.option(ws, "layerEnabled"));
		assertEquals("[BACKDROP, VISIBLE, HIDDEN, BACKDROP, BACKDROP]", TestScenes.option(ws, "layerState"));
		assertEquals("[LOCKED, LOCKED, PICKABLE, LOCKED, LOCKED]", TestScenes.option(ws, "layerInteraction"));
		assertEquals("[NONE, REPORTS, REPORTS, NONE, NONE]", TestScenes.option(ws, "layerMetadata"));
		// Sky keeps 0 and 1.0, while the other rows take 2048 and 0.75 from High Quality.
		assertEquals("[0, 2048, 2048, 2048, 2048]", TestScenes.option(ws, "layerTextureMaxDimension"));
		assertEquals("[1.0, 0.75, 0.75, 0.75, 0.75]", TestScenes.option(ws, "layerTextureQuality"));
		// Parks still has a row but is disabled, so Park1 writes no geometry.
		assertTrue(ws.contains("\no Lot1\n") && !ws.contains("Park1"), ws);

		String off = export("@Ground:Enabled=false");
		assertFalse(off.contains("o Ground_"), off);
	}

	@Test
	void shapesGetTheirLayerCentreNameUidElevationModeAttributesAndTerrainModulation() throws Throwable {
		String ws = export();
		String lot1 = block(ws, "Lot1"), lot2 = block(ws, "Lot2");
		for (String b : new String[] { lot1, lot2 }) {
			// Buildings' shapes span x 0 to 30 and north 0 to 10, so the layer centre is 15, 0,
			// -5. Park1's 0 to 15 by 20 to 35 gives 7.5, 0, -27.5.
			assertTrue(b.contains("# layer coordinates 15 0 -5\n"), b);
			assertTrue(b.contains("# /enc/layerName = City.Buildings\n"), b);
			assertTrue(b.contains("# /enc/com.esri.prt.codecs.WebSceneEncoder/elevationMode = clampToGround\n"), b);
			assertFalse(b.contains("polygonOffset"), b);
		}
		// Index 1 holds Buildings' UID, because Sky takes row 0.
		String uid = TestScenes.option(ws, "layerUID").split(", ")[1];
		assertTrue(lot1.contains("# /enc/layerUID = " + uid + "\n") && lot1.contains("/landuse = residential\n"), lot1);
		assertTrue(block(ws, "Park1").contains("# layer coordinates 7.5 0 -27.5\n"), ws);

		String ground = block(ws, "Ground_TERRAIN_SMOOTH_SIMPLIFY");
		assertTrue(ground.contains("# /enc/polygonOffset = true\n"), ground);
		assertTrue(ground.contains("# /enc/materialModulation/opacity = 0.5\n"), ground);
		// 204, 102 and 51 divided by 255 give 0.8, 0.4 and 0.2.
		assertTrue(ground.contains("# /enc/materialModulation/color = [0.8, 0.4, 0.2]\n"), ground);
		String plain = block(ws, "Plain_TERRAIN_SMOOTH_SIMPLIFY");
		assertTrue(plain.contains("# /enc/polygonOffset = true\n") && !plain.contains("materialModulation"), plain);
	}

	@Test
	void rootJsonHoldsFirstPerspectiveCameraBookmarksAndLightsAndWkid() throws Throwable {
		String ws = export();
		String root = json(ws, "root");
		// Cam1 is the first perspective camera. The orthographic Top camera is left out of the
		// root.
		int cam = root.indexOf("\"Cam1\":{\"type\":\"perspective\",\"params\":{\"fov\":60.0,\"position\":[0.0,50.0,100.0]");
		assertTrue(cam > 0 && cam < root.indexOf("\"View1\":") && root.indexOf("\"View1\":") < root.indexOf("\"View2\":"), root);
		assertFalse(root.contains("Top"), root);
		assertTrue(root.contains("\"lights\":{\"default_light\":{\"type\":\"directional\"") && root.contains("\"ambient_light\""), root);
		assertEquals("Cam1", TestScenes.option(ws, "initialCameraName"));
		assertEquals("32632", TestScenes.option(ws, "wkid"));

		// Drops every line starting with "c", which removes the cs line and both cameras. The wkid
		// becomes 0 and the initial camera falls back to the first bookmark, View1.
		String[] noCs = Arrays.stream(SCENE).filter(l -> !l.startsWith("c")).toArray(String[]::new);
		String bookmarks = export("panorama Sky sky.jpg refl.png", noCs);
		assertEquals("View1", TestScenes.option(bookmarks, "initialCameraName"));
		assertEquals("0", TestScenes.option(bookmarks, "wkid"));
	}

	@Test
	void panoramaTextureEncodingDecidesHowImagesAreEmbedded() throws Throwable {
		String reuse = export();
		assertTrue(json(reuse, "objects").contains("\"layer\":\"Sky\""), reuse);
		assertTrue(json(reuse, "geometries").contains("\"panoGeo\"") && json(reuse, "materials").contains("\"map\":\"envTex_panorama\""), reuse);
		Base64.Encoder b64 = Base64.getEncoder();
		// By default the source bytes are embedded as data URIs, in the order sky.jpg then
		// refl.png.
		assertEquals(Arrays.asList("data:image/jpeg;base64," + b64.encodeToString(Files.readAllBytes(dir.resolve("maps/sky.jpg"))),
				"data:image/png;base64," + b64.encodeToString(Files.readAllBytes(dir.resolve("maps/refl.png")))), uris(reuse));

		List<String> half = uris(export("@Sky:Textures=Half Sized"));
		assertEquals(2, half.size());
		// Half Sized turns 8x4 into 4x2 and 4x2 into 2x1, and re-encodes both as JPEG, including
		// the PNG.
		int[][] sizes = { { 4, 2 }, { 2, 1 } };
		for (int i = 0; i < 2; i++) {
			assertTrue(half.get(i).startsWith("data:image/jpeg;base64,"), half.get(i));
			// 23 is the length of "data:image/jpeg;base64,".
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(half.get(i).substring(23))));
			assertEquals(sizes[i][0] + "x" + sizes[i][1], image.getWidth() + "x" + image.getHeight());
		}

		// Sky follows the scene setting, here No Textures, so no map is referenced and there is no
		// textures section.
		String skip = export("@Sky:Textures=Scene Setting", "Textures=No Textures");
		assertFalse(json(skip, "materials").contains("map"), skip);
		assertNull(json(skip, "textures"), skip);
	}

	@Test
	void missingPanoramaImageDropsTexturesOnlyAndDisabledPanoramaAddsNothing() throws Throwable {
		// A missing reflection image removes the textures section, yet the material still names
		// envTex_panorama and the rest of the export continues.
		String ws = export("panorama Sky sky.jpg missing.png", SCENE);
		assertTrue(json(ws, "materials").contains("envTex_panorama"), ws);
		assertNull(json(ws, "textures"), ws);
		assertEquals("Cam1", TestScenes.option(ws, "initialCameraName"));
		assertTrue(ws.contains("\no Lot1\n"), ws);

		// A disabled panorama adds neither objects nor materials.
		String off = export("@Sky:Enabled=false");
		assertNull(json(off, "objects"), off);
		assertNull(json(off, "materials"), off);
	}

	@Test
	void perLayerTexturePresetReachesTheTextureArraysButThePanoramaRefusesNoTextures() throws Throwable {
		String ws = export("@Parks:Textures=Half Sized", "@City.Buildings:Textures=No Textures", "@Sky:Textures=No Textures");
		// Sky's No Textures becomes TRY_TO_REUSE_SOURCE, while Buildings gets SKIP. Half Sized
		// gives Parks scaling and quality of 0.5, and the terrains re-encode at the default
		// quality of 0.75.
		assertEquals("[TRY_TO_REUSE_SOURCE, SKIP, REENCODE, REENCODE, REENCODE]", TestScenes.option(ws, "layerTextureEncoding"));
		assertEquals("[1.0, 1.0, 0.5, 1.0, 1.0]", TestScenes.option(ws, "layerTextureScaling"));
		assertEquals("[1.0, 1.0, 0.5, 0.75, 0.75]", TestScenes.option(ws, "layerTextureQuality"));
		assertEquals("[0, 2048, 2048, 2048, 2048]", TestScenes.option(ws, "layerTextureMaxDimension"));
	}
}
