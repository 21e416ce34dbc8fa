// Stand-in for the host application, not product code.
package com.esri.zrh.util.filesystem;

public class Paths {
}
