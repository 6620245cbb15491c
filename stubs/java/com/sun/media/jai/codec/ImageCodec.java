/* Stand-in for the JAI codec library (com.sun.media.jai.codec), which no registry serves: only what this project calls. */
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A codec for one image format, and the registry through which a program reaches the codecs by
 * format name, ignoring case.
 */
public abstract class ImageCodec {
	private static final Map<String, ImageCodec> codecs = new HashMap<>();

	public abstract String getFormatName();

	public abstract Class getEncodeParamClass();

	public abstract Class getDecodeParamClass();

	public abstract boolean canEncodeImage(RenderedImage image, ImageEncodeParam param);

	protected abstract ImageEncoder createImageEncoder(OutputStream dst, ImageEncodeParam param);

	protected abstract ImageDecoder createImageDecoder(SeekableStream src, ImageDecodeParam param);

	public abstract int getNumHeaderBytes();

	public abstract boolean isFormatRecognized(byte[] header);

	public static synchronized void registerCodec(ImageCodec codec) {
		codecs.put(codec.getFormatName().toLowerCase(Locale.ROOT), codec);
	}

	private static synchronized ImageCodec getCodec(String name) {
		return codecs.get(name.toLowerCase(Locale.ROOT));
	}

	/** Returns null when no codec is registered under the name. */
	public static ImageEncoder createImageEncoder(String name, OutputStream dst, ImageEncodeParam param) {
		ImageCodec codec = getCodec(name);
		return codec == null ? null : codec.createImageEncoder(dst, param);
	}

	/** Returns null when no codec is registered under the name. */
	public static ImageDecoder createImageDecoder(String name, SeekableStream src, ImageDecodeParam param) {
		ImageCodec codec = getCodec(name);
		return codec == null ? null : codec.createImageDecoder(src, param);
	}
}
