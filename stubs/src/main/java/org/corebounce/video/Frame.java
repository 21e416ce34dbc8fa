// Stand-in for the host application, not product code.
package org.corebounce.video;

import java.awt.image.BufferedImage;

public class Frame {
	public final int dimI;
	public final int dimJ;
	private final BufferedImage image;

	private Frame(BufferedImage image) {
		this.image = image;
		this.dimI = image.getWidth();
		this.dimJ = image.getHeight();
	}

	public static Frame newFrame(BufferedImage image) {
		return new Frame(image);
	}

	public BufferedImage toBufferedImage() {
		return image;
	}
}
