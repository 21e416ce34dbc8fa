// Stand-in for the host application, not product code.
package com.esri.formats.filegdb;

public class AbstractSchemaGenerator {
}
