/* Stand-in for the JAI codec library (com.sun.media.jai.codec), which no registry serves: only what this project calls. */
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;

/** Reads an image from the stream it was created with. */
public interface ImageDecoder {
	RenderedImage decodeAsRenderedImage() throws IOException;

	RenderedImage decodeAsRenderedImage(int page) throws IOException;
}
