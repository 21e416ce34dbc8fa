// Stand-in for the host application, not product code.
package com.procedural.cityengine.version;

public class Version {
}
