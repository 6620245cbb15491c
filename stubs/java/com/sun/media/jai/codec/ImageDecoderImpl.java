/* Stand-in for the JAI codec library (com.sun.media.jai.codec), which no registry serves: only what this project calls. */
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;

/** Holds the input stream and parameters of a decoder. */
public abstract class ImageDecoderImpl implements ImageDecoder {
	protected SeekableStream input;
	protected ImageDecodeParam param;

	public ImageDecoderImpl(SeekableStream input, ImageDecodeParam param) {
		this.input = input;
		this.param = param;
	}

	/** Decodes the first page. */
	public RenderedImage decodeAsRenderedImage() throws IOException {
		return decodeAsRenderedImage(0);
	}
}
