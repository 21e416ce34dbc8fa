// Stand-in for the host application, not product code.
package com.procedural.ceui.wizards;

public class CEPresetButtons<T0> {
}
