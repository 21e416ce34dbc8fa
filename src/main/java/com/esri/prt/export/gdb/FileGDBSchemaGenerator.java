package com.esri.prt.export.gdb;

public class FileGDBSchemaGenerator {
}
