// Stand-in for the host application, not product code.
package com.esri.lang.cga;

public class CGABackendInfo {
}
