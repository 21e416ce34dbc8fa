// Stand-in for the host application, not product code.
package com.procedural.formats.kmz;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

// Writes a plain KML 2.2 document with one Model placemark per entry.
public class KML {
	public static class Placemark {
		public String name;
		public final Model model = new Model();
	}

	public static class Model {
		public String altitudeMode;
		public final Location location = new Location();
		public final Orientation orientation = new Orientation();
		public final Link link = new Link();
	}

	public static class Location {
		public double lon, lat, altitude;
	}

	public static class Orientation {
		public double heading, tilt, roll;
	}

	public static class Link {
		public String href;
	}

	private final String name;
	private final List<Placemark> placemarks;

	public KML(String name, List<Placemark> placemarks) {
		this.name = name;
		this.placemarks = placemarks;
	}

	public void fileOut(File file) throws IOException {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document>\n");
		tag(sb, "\t", "name", name);
		for (Placemark p : placemarks) {
			Model m = p.model;
			sb.append("\t<Placemark>\n");
			tag(sb, "\t\t", "name", p.name);
			sb.append("\t\t<Model>\n");
			tag(sb, "\t\t\t", "altitudeMode", m.altitudeMode);
			sb.append("\t\t\t<Location>\n");
			tag(sb, "\t\t\t\t", "longitude", m.location.lon);
			tag(sb, "\t\t\t\t", "latitude", m.location.lat);
			tag(sb, "\t\t\t\t", "altitude", m.location.altitude);
			sb.append("\t\t\t</Location>\n\t\t\t<Orientation>\n");
			tag(sb, "\t\t\t\t", "heading", m.orientation.heading);
			tag(sb, "\t\t\t\t", "tilt", m.orientation.tilt);
			tag(sb, "\t\t\t\t", "roll", m.orientation.roll);
			sb.append("\t\t\t</Orientation>\n\t\t\t<Link>\n");
			tag(sb, "\t\t\t\t", "href", m.link.href);
			sb.append("\t\t\t</Link>\n\t\t</Model>\n\t</Placemark>\n");
		}
		sb.append("</Document>\n</kml>\n");
		Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void tag(StringBuilder sb, String indent, String tag, Object value) {
		if (value == null)
			return;
		String text = value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		sb.append(indent).append('<').append(tag).append('>').append(text).append("</").append(tag).append(">\n");
	}
}
