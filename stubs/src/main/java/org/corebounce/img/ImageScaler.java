// Stand-in for the host application, not product code.
package org.corebounce.img;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public class ImageScaler {
	public static BufferedImage getScaledLimitedInstance(BufferedImage image, float scaleX, float scaleY, int maxDim, Object interpolationHint,
			boolean progressive) {
		double width = image.getWidth() * scaleX;
		double height = image.getHeight() * scaleY;
		// maxDim 0 (the "Original Textures" preset) sets no limit
		final double limit = maxDim > 0 ? Math.min(1, maxDim / Math.max(width, height)) : 1;
		final int w = Math.max(1, (int) Math.round(width * limit));
		final int h = Math.max(1, (int) Math.round(height * limit));
		BufferedImage result = image;
		do {
			final int stepW = progressive ? Math.max(w, result.getWidth() / 2) : w;
			final int stepH = progressive ? Math.max(h, result.getHeight() / 2) : h;
			final BufferedImage scaled = new BufferedImage(stepW, stepH,
					image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
			final Graphics2D g = scaled.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolationHint);
			g.drawImage(result, 0, 0, stepW, stepH, null);
			g.dispose();
			result = scaled;
		} while (result.getWidth() != w || result.getHeight() != h);
		return result;
	}
}
