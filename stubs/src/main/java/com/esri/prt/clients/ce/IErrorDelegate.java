// Stand-in for the host application, not product code.
package com.esri.prt.clients.ce;

import com.esri.cgac.AbstractCodecInfo;

import java.util.Map;

/** Receives the reports, statistics and errors of a generate job. Indices are shape indices. */
public interface IErrorDelegate {

	CEClient.Status cgaReportBool(int shape, int event, String key, boolean value);

	CEClient.Status cgaReportFloat(int shape, int event, String key, double value);

	CEClient.Status cgaReportString(int shape, int event, String key, String value);

	CEClient.Status logStats(String output, int[] shapes, AbstractCodecInfo.ContentType contentType, Map<String, Object> stats);

	CEClient.Status assetError(int shape, CEClient.CGAErrorLevel level, String key, String uri, String message);

	CEClient.Status generateError(int shape, CEClient.Status status, String message);

	CEClient.Status cgaError(int shape, int module, CEClient.CGAErrorLevel level, int line, int column, String message);

	Map<String, Object> cgaErrorAttributes(int shape, int module, int line, int column, String attribute);
}
