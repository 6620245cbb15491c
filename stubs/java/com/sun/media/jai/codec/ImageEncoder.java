/* Stand-in for the JAI codec library (com.sun.media.jai.codec), which no registry serves: only what this project calls. */
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;

/** Writes an image to the stream it was created with. */
public interface ImageEncoder {
	void encode(RenderedImage image) throws IOException;
}
