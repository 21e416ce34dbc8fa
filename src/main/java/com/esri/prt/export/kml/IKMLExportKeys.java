/*
 * Declares KML export option keys, each with a display label and description, plus enums for
 * heading correction, altitude mode and placemark location mode. Every enum constant overrides
 * toString to return the text describing that choice, so name() is the only way to get the
 * constant's identifier.
 */
package com.esri.prt.export.kml;

import com.esri.prt.export.ICommonEncoderKeys;

public 
interface IKMLExportKeys extends ICommonEncoderKeys
{


	// the group name
	public static final String KML_GN_GIS = "GIS Settings";


	/**
	 * Options follow a key, label and description triple, with the key as the map entry.
	 */
	public static final String  EO_HEADING_CORRECTION = "headingCorrection";
	public static final String  LABEL_EO_HEADING_CORRECTION = "Heading Correction";
	public static final String  DESC_EO_HEADING_CORRECTION =    "Correct heading, i.e. needed for Google Earth Compatibility.";

	public static 
	enum EHeadingCorrection
	{
		/**
		 * The overridden toString gives display text, so parsing a stored value back with valueOf
		 * needs the name, not this text.
		 */
		NONE
		{
			public String toString() { return "No correction"; }
		},
		HEADING180
		{
			public String toString() { return "Correct by 180 deg"; }
		},
	}


	public static final String  EO_ALTITUDE_MODE = "altitudeMode";
	public static final String  LABEL_EO_ALTITUDE_MODE =        "Altitude Mode";
	public static final String  DESC_EO_ALTITUDE_MODE =         "Tells applications how to read the altitude values in the KML file.";

	public static
	enum EAltitudeMode
	{
		/**
		 * As its text says, this mode ignores altitude values and follows the terrain.
		 */
		CLAMP_TO_GROUND
		{
			public String toString() { return "clamp to ground (following the terrain, ignores altitude values)"; }
		},
		ABSOLUTE
		{
			public String toString() { return "absolute (above sea level, requires precise terrains)"; }
		}
	}

	public static final String  EO_LOCATION_MODE =              "locationMode";
	public static final String  LABEL_EO_LOCATION_MODE =        "Placemark Locations";
	public static final String  DESC_EO_LOCATION_MODE =         "Tells applications how to handle KML placemark locations.";

	public static
	enum ELocationMode
	{
		UNPROJECT
		{
			public String toString() { return "Exact spatial references per model"; }
		},
		/**
		 * Offered as "Optimized model placement" in contrast to exact spatial references per
		 * model.
		 */
		SLOPPY
		{
			public String toString() { return "Optimized model placement"; }
		}
	}

	// Compression
	public static final String  LABEL_B_COMPRESSION = "Compression";
	/**
	 * Only label and description are declared for compression; no key constant sits beside them
	 * here.
	 */
	public static final String  DESC_B_COMPRESSION = "Compress exported files.";

	// Export Log
	public static final String LABEL_B_WRITE_EXPORT_LOG = "Write Log";
	/**
	 * Like compression, the log option has a label and description but no key declared in this
	 * interface.
	 */
	public static final String DESC_B_WRITE_EXPORT_LOG = "Write a log with information about this export.";


}
