// Stand-in for the host application, not product code.
package com.procedural.coords;

public class CoordSysFactory {
}
