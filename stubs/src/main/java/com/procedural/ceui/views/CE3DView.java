// Stand-in for the host application, not product code.
package com.procedural.ceui.views;

public class CE3DView {
}
