// Stand-in for the host application, not product code.
package com.esri.filegdbapi;

public class Driver {
}
