// Stand-in for the host application, not product code.
package com.esri.prt.clients.ce;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.corebounce.video.Frame;

public final class CEUtilities {

	private CEUtilities() {
	}

	public static Frame loadImage(String path) throws IOException {
		BufferedImage image = ImageIO.read(new File(path));
		if (image == null)
			throw new IOException("Unsupported image format: " + path);
		return Frame.newFrame(image);
	}
}
