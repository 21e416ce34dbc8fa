// Stand-in for the host application, not product code.
package com.esri.prt.clients.ce;

import com.esri.cgac.AbstractCodecInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.eclipse.core.resources.IFile;

/**
 * The hooks a generate job calls: generateInit, generateBegin, per shape visitDerivable and the
 * encoding (createStream/closeStream), generateEnd and generateExit.
 */
public interface IPRTDelegate {

	public enum OpenMode {
		ALWAYS, IF_NOT_EXISTING
	}

	public enum ErrorHandling {
		NONE, IGNORE, FALLBACK
	}

	void generateInit(GenerateJob job, EncoderOptionsList options) throws Exception;

	void generateBegin(GenerateJob job);

	void visitDerivable(GenerateJob job, MegaMap megaMap, IDerivable derivable);

	void generateEnd(GenerateJob job);

	void generateExit(GenerateJob job);

	OutputStream createStream(String encoder, AbstractCodecInfo.ContentType contentType, String name, OpenMode mode) throws IOException;

	void closeStream(OutputStream stream, int[] shapes) throws IOException;

	boolean streamsAlwaysSeekable();

	void addModel(GenerateJob job, int shape, long minHandle, long maxHandle, C3DBoundingBox bbox);

	void addReadAttributes(GenerateJob job, int shape, Set<String> names);

	IFile getSceneOrRuleFile();

	boolean useIntersector();

	double getLayerCoord(int index, AbstractCallbacks.CoordSelector selector, double x, double y, double z);
}
