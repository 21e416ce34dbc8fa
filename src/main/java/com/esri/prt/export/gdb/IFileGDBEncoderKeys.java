package com.esri.prt.export.gdb;

public interface IFileGDBEncoderKeys {
}
