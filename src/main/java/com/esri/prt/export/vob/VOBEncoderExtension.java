/*
 * Runs the inherited file-based generate setup first, then adds the general settings' output path
 * under "outputPath" to the last entry of the encoder options list.
 */
package com.esri.prt.export.vob;

import com.esri.prt.clients.ce.EncoderOptionsList;
import com.esri.prt.clients.ce.GenerateJob;
import com.esri.prt.export.FileBasedEncoderExtension;

/**
 * Encoder extension for the VOB encoder.
 */
public class VOBEncoderExtension extends FileBasedEncoderExtension {

	@Override
	public void generateInit(GenerateJob job, EncoderOptionsList encoderOptionsList) throws Exception {
		super.generateInit(job, encoderOptionsList);
		
		encoderOptionsList.getLast().put("outputPath", generalSettings.outputPath);
	}
	
}
