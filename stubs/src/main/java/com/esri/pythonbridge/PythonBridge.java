// Stand-in for the host application, not product code.
package com.esri.pythonbridge;

public class PythonBridge {
}
