/*
 * Registers the JPEG 2000 codec and encodes the image file named by the first argument into the
 * file named by the second. It then reopens that file, checks its header, decodes it, and prints
 * size, band count, sample depth, signedness and metadata. A third argument also saves the decoded
 * image as PNG.
 */
package com.jalvavio.jp2.example;

import com.jalvavio.jp2.JP2Codec;
import com.jalvavio.jp2.JP2ImageDecodeParam;
import com.jalvavio.jp2.JP2ImageDecoder;
import com.jalvavio.jp2.JP2ImageEncodeParam;
import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecoder;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.ImageIO;

/**
 * Encodes an image file to JPEG 2000 and decodes it again, through the codec framework.
 */
public class JP2Example {

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.out.println("Usage: JP2Example <input image> <output .jp2> [decoded .png]");
			return;
		}
		JP2Codec codec = new JP2Codec();
		// Without registration, the lookup by the name jp2 finds no codec and returns null.
		ImageCodec.registerCodec(codec);

		RenderedImage source = ImageIO.read(new File(args[0]));
		try (OutputStream out = new FileOutputStream(args[1])) {
			ImageCodec.createImageEncoder("jp2", out, new JP2ImageEncodeParam()).encode(source);
		}

		try (FileSeekableStream stream = new FileSeekableStream(args[1])) {
			byte[] header = new byte[codec.getNumHeaderBytes()];
			stream.read(header);
			System.out.println("Recognized as JPEG 2000: " + codec.isFormatRecognized(header));
			// The header read moved the file pointer, so the stream is put back to its start
			// before a decoder gets it.
			stream.seek(0);

			// Kept in a variable because the decoder writes the bit depth and signedness into it,
			// and these are printed below.
			JP2ImageDecodeParam param = new JP2ImageDecodeParam();
			ImageDecoder decoder = ImageCodec.createImageDecoder("jp2", stream, param);
			RenderedImage image = decoder.decodeAsRenderedImage();
			System.out.println("Size: " + image.getWidth() + " x " + image.getHeight()
				+ ", bands: " + image.getSampleModel().getNumBands()
				+ ", bits per sample: " + param.getBitsPerSample()
				+ ", signed: " + param.getDecodedSigned());
			System.out.print(((JP2ImageDecoder) decoder).getMetaData());
			if (args.length > 2) {
				ImageIO.write(image, "png", new File(args[2]));
			}
		}
	}
}
