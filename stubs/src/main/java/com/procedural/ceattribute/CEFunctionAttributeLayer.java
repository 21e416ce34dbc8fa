// Stand-in for the host application, not product code.
package com.procedural.ceattribute;

public class CEFunctionAttributeLayer {
}
