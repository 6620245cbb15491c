/* Stand-in for the JAI codec library (com.sun.media.jai.codec), which no registry serves: only what this project calls. */
package com.sun.media.jai.codec;

import java.io.OutputStream;

/** Holds the output stream and parameters of an encoder. */
public abstract class ImageEncoderImpl implements ImageEncoder {
	protected OutputStream output;
	protected ImageEncodeParam param;

	public ImageEncoderImpl(OutputStream output, ImageEncodeParam param) {
		this.output = output;
		this.param = param;
	}
}
