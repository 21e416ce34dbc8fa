// Stand-in for the host application, not product code.
package com.procedural.cga;

public class CEModelGenerateContext {
}
