// Stand-in for the host application, not product code.
package org.corebounce.video;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class StillFrameStreamSink {
	private Map<String, String> metadata = Map.of();
	private OutputStream out;
	private String mimeType;
	private Frame frame;

	public void setMetadata(Map<String, String> metadata) {
		this.metadata = metadata;
	}

	public void setStream(OutputStream out, String mimeType) {
		this.out = out;
		this.mimeType = mimeType;
	}

	public void setFrame(Frame frame) {
		this.frame = frame;
	}

	public void close() throws IOException {
		final Iterator<ImageWriter> writers = ImageIO.getImageWritersByMIMEType(mimeType);
		if (!writers.hasNext()) {
			throw new IOException("No image writer for " + mimeType);
		}
		final ImageWriter writer = writers.next();
		BufferedImage image = frame.toBufferedImage();
		final ImageWriteParam param = writer.getDefaultWriteParam();
		if (mimeType.equals("image/jpeg")) {
			final BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			rgb.createGraphics().drawImage(image, 0, 0, null);
			image = rgb;
			if (metadata.containsKey("quality")) {
				param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				param.setCompressionQuality(Math.max(0, Math.min(1, Float.parseFloat(metadata.get("quality")))));
			}
		}
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
			writer.setOutput(ios);
			writer.write(null, new IIOImage(image, null, null), param);
		} finally {
			writer.dispose();
			out.close();
		}
	}
}
