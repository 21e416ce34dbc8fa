// Stand-in for the host application, not product code.
package com.procedural.formats.kmz;

public class ToFromWorldPlacemark {
}
