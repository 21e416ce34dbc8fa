// Stand-in for the host application, not product code.
package com.esri.cgac;

public class AbstractRuleFileInfo {
}
