// Stand-in for the host application, not product code.
package com.procedural.lang.cga;

public class CELibProjectNature {
}
