package com.esri.prt.export.gdb;

public interface IDatasetWriter {
}
