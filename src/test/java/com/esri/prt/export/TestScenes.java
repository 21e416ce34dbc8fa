package com.esri.prt.export;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes a project folder (scenes/, models/, scripts/, maps/) with one scene file in the
 * stand-in scene format, for tests that run the example.
 */
public final class TestScenes {

	public static final String TWO_LAYERS = String.join("\n",
			"cs EPSG 32632 1.0",
			"layer Buildings",
			"shape Lot1 0,0 10,0 10,10 0,10 height=12 landuse=residential report:floors=4",
			"shape Lot2 20,0 30,0 30,10 20,10 height=8 error=rule failed",
			"layer Parks",
			"shape Park1 0,20 15,20 15,35 0,35 height=1 landuse=park");

	private TestScenes() {
	}

	/** Writes dir/scenes/name.cej with the lines and returns it. */
	public static File scene(Path dir, String name, String... lines) throws IOException {
		for (String folder : new String[] { "scenes", "models", "scripts", "maps" })
			Files.createDirectories(dir.resolve(folder));
		Path scene = dir.resolve("scenes").resolve(name + ".cej");
		Files.write(scene, String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
		return scene.toFile();
	}

	/** The value on the stand-in engine's "# option key = value" line of an exported file. */
	public static String option(String text, String key) {
		Matcher m = Pattern.compile("(?m)^# option " + key + " = (.*)$").matcher(text);
		assertTrue(m.find(), key + " in " + text);
		return m.group(1);
	}

	public static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
