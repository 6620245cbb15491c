/*
 * Encodes images through the registered codec, writes the bytes to a temporary file, decodes them
 * through a seekable stream, and compares samples, size, colour space and metadata with the
 * source. Helpers build images with a repeatable sample pattern. decode keeps the last decoder in
 * a field so a test can ask it for features and metadata afterwards. Further tests cover decode
 * settings, encode settings, errors on broken input, refused images, a custom library loader and
 * reuse of one encoder.
 */
package com.jalvavio.jp2;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageEncoder;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Encode and decode through the codec framework and the native library. */
class JP2RoundTripTest {

	@TempDir
	Path dir;
	/**
	 * Replaced by every call to decode; metadataRoundTrip reads features and metadata from it
	 * after decoding.
	 */
	private JP2ImageDecoder decoder;

	@BeforeAll
	static void register() {
		ImageCodec.registerCodec(new JP2Codec());
	}

	/**
	 * Builds an image with the same bit depth on every band; the bits array has one or three
	 * entries, so only one- and three-component colour spaces fit.
	 */
	private static BufferedImage image(int w, int h, int bits, boolean signed, ColorSpace cs, int type) {
		ComponentColorModel cm = new ComponentColorModel(cs, cs.getNumComponents() == 3 ? new int[] {bits, bits, bits} : new int[] {bits},
			false, false, Transparency.OPAQUE, type);
		return fill(new BufferedImage(cm, cm.createCompatibleWritableRaster(w, h), false, null), bits, signed);
	}

	private static BufferedImage fill(BufferedImage im, int bits, boolean signed) {
		WritableRaster r = im.getRaster();
		for (int y = 0; y < r.getHeight(); y++)
			for (int x = 0; x < r.getWidth(); x++)
				for (int b = 0; b < r.getNumBands(); b++) {
					// Mixes x, y and band so neighbouring samples differ, and the mask keeps the
					// value within bits; for x=1, y=0, b=0 the product is 7*37=259, which masked
					// to 8 bits is 3.
					int v = ((x * 7 + y * 131 + b * 50) * 37) & ((1 << bits) - 1);
					// Signed images shift the masked value down by half the range, so 16-bit
					// samples run from -32768 to 32767.
					r.setSample(x, y, b, signed ? v - (1 << (bits - 1)) : v);
				}
		return im;
	}

	private byte[] encode(RenderedImage im, JP2ImageEncodeParam p) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageCodec.createImageEncoder("jp2", out, p).encode(im);
		return out.toByteArray();
	}

	private RenderedImage decode(byte[] data, JP2ImageDecodeParam p, int page) throws IOException {
		// The decoder reads from a seekable stream, so the bytes go to a file in the per-test
		// directory first.
		Path f = Files.write(Files.createTempFile(dir, "t", ".jp2"), data);
		try (FileSeekableStream s = new FileSeekableStream(f.toFile())) {
			decoder = (JP2ImageDecoder) ImageCodec.createImageDecoder("jp2", s, p);
			return decoder.decodeAsRenderedImage(page);
		}
	}

	private static int[] pixels(Raster r) {
		// Reads every band of every pixel into one int array in row order, so images of different
		// storage types compare sample by sample.
		return r.getPixels(r.getMinX(), r.getMinY(), r.getWidth(), r.getHeight(), (int[]) null);
	}

	private void assertLossless(RenderedImage im, JP2ImageEncodeParam p) throws IOException {
		// The pixel arrays have width times height times bands entries, so a wrong height or band
		// count also fails the array comparison.
		RenderedImage back = decode(encode(im, p), null, 0);
		assertEquals(im.getWidth(), back.getWidth());
		assertArrayEquals(pixels(im.getData()), pixels(back.getData()));
	}

	@Test
	void losslessRGB8() throws IOException {
		// Null encode parameters must still give a lossless file.
		assertLossless(fill(new BufferedImage(37, 23, BufferedImage.TYPE_3BYTE_BGR), 8, false), null);
	}

	@Test
	void gray16() throws IOException {
		// With the mask keeping all 16 bits, samples cover the whole 0 to 65535 range.
		assertLossless(fill(new BufferedImage(20, 17, BufferedImage.TYPE_USHORT_GRAY), 16, false), new JP2ImageEncodeParam());
	}

	@Test
	void fourBandsWithAlpha() throws IOException {
		// The alpha band must come back as a fourth band with the same samples.
		assertLossless(fill(new BufferedImage(19, 21, BufferedImage.TYPE_4BYTE_ABGR), 8, false), null);
	}

	@Test
	void signedShortsWithSignConversionOnAndOff() throws IOException {
		BufferedImage im = image(24, 18, 16, true, ColorSpace.getInstance(ColorSpace.CS_GRAY), DataBuffer.TYPE_SHORT);
		byte[] data = encode(im, null);
		JP2ImageDecodeParam p = new JP2ImageDecodeParam();
		// With sign conversion off, the samples must come back signed, in shorts, equal to the
		// source.
		p.setSignConversion(false);
		RenderedImage raw = decode(data, p, 0);
		// The decoder reports signedness into the param object it was given.
		assertTrue(p.getDecodedSigned());
		assertEquals(DataBuffer.TYPE_SHORT, raw.getSampleModel().getDataType());
		assertArrayEquals(pixels(im.getData()), pixels(raw.getData()));
		// Default parameters shift signed samples up by 32768, half the 16-bit range, so
		// subtracting it restores the source; for example -32768 decodes as 0.
		RenderedImage shifted = decode(data, new JP2ImageDecodeParam(), 0);
		assertArrayEquals(pixels(im.getData()), Arrays.stream(pixels(shifted.getData())).map(v -> v - 32768).toArray());
	}

	@Test
	void iccProfileEmbeddedAndUsed() throws IOException {
		JP2ImageEncodeParam p = new JP2ImageEncodeParam();
		p.setICCEmbedding(true);
		JP2ImageDecodeParam d = new JP2ImageDecodeParam();
		d.setICCUsage(true);
		// The source uses sRGB; the decoded colour space must be a new object built from the
		// embedded profile, yet carry the same profile bytes.
		ColorSpace cs = decode(encode(new BufferedImage(8, 8, BufferedImage.TYPE_3BYTE_BGR), p), d, 0).getColorModel().getColorSpace();
		assertNotSame(ColorSpace.getInstance(ColorSpace.CS_sRGB), cs);
		assertArrayEquals(((ICC_ColorSpace) ColorSpace.getInstance(ColorSpace.CS_sRGB)).getProfile().getData(), ((ICC_ColorSpace) cs).getProfile().getData());
	}

	@Test
	void rawCodestream() throws IOException {
		JP2ImageEncodeParam p = new JP2ImageEncodeParam();
		p.setFileFormat(JP2ImageEncodeParam.JPC_CODE_STREAM);
		BufferedImage im = fill(new BufferedImage(16, 16, BufferedImage.TYPE_BYTE_GRAY), 8, false);
		byte[] data = encode(im, p);
		// The first four bytes, read big-endian, must match the start of the codestream header
		// that JP2CodecTest recognizes, so no file boxes come before them.
		assertEquals(0xFF4FFF51, java.nio.ByteBuffer.wrap(data).getInt());
		assertArrayEquals(pixels(im.getData()), pixels(decode(data, null, 0).getData()));
	}

	@Test
	void sizeLimitedLossyFileFits() throws IOException {
		// A fixed seed makes the same noisy image on every run; noise compresses poorly, so 1500
		// bytes, far below the 12288 bytes of raw samples, needs lossy coding.
		BufferedImage im = new BufferedImage(64, 64, BufferedImage.TYPE_3BYTE_BGR);
		Random random = new Random(1);
		for (int y = 0; y < 64; y++)
			for (int x = 0; x < 64; x++)
				im.setRGB(x, y, random.nextInt());
		JP2ImageEncodeParam p = new JP2ImageEncodeParam();
		p.setCompressionSize(1500);
		p.setQualityLayers(3);
		byte[] data = encode(im, p);
		// The message shows the actual size if the limit is exceeded.
		assertTrue(data.length <= 1500, "size " + data.length);
		assertEquals(64, decode(data, null, 0).getData().getWidth());
	}

	@Test
	void scalingFactorHalvesTheSize() throws IOException {
		JP2ImageDecodeParam p = new JP2ImageDecodeParam();
		// One dropped resolution level halves each side, rounding up: 65 becomes 33 and 33 becomes
		// 17.
		p.setScalingFactor(1);
		RenderedImage half = decode(encode(fill(new BufferedImage(65, 33, BufferedImage.TYPE_3BYTE_BGR), 8, false), null), p, 0);
		assertEquals(33, half.getWidth());
		assertEquals(17, half.getData().getHeight());
	}

	@Test
	void regionEqualsThatPartOfTheWholeImage() throws IOException {
		BufferedImage im = fill(new BufferedImage(40, 30, BufferedImage.TYPE_4BYTE_ABGR), 8, false);
		RenderedImage back = decode(encode(im, null), null, 0);
		// The region starts away from the origin, so the returned raster must keep bounds at 5,7,
		// not 0,0.
		Rectangle part = new Rectangle(5, 7, 20, 10);
		Raster region = back.getData(part);
		assertEquals(part, region.getBounds());
		assertArrayEquals(pixels(im.getData(part)), pixels(region));
		assertArrayEquals(pixels(im.getData()), pixels(back.getData()));
		// Reading the whole image and then the same region again must give the same samples, so an
		// earlier read does not change later ones.
		assertArrayEquals(pixels(region), pixels(back.getData(part)));
	}

	@Test
	void decodeErrors() throws IOException {
		byte[] data = encode(fill(new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_GRAY), 8, false), null);
		// Only page 0 exists, so asking for page 1 fails with an IOException.
		assertThrows(IOException.class, () -> decode(data, null, 1));
		// Keeping 40 bytes and overwriting all but the first 12 with 0x55 still yields an image
		// object; the failure comes only when its data is read.
		byte[] corrupt = Arrays.copyOf(data, 40);
		Arrays.fill(corrupt, 12, 40, (byte) 0x55);
		RenderedImage broken = decode(corrupt, null, 0);
		assertThrows(IllegalArgumentException.class, broken::getData);
		// Dropping the last byte truncates the file; getData is called twice, so after a failed
		// read the next read must fail as well.
		RenderedImage cut = decode(Arrays.copyOf(data, data.length - 1), null, 0);
		assertThrows(RuntimeException.class, cut::getData);
		assertThrows(RuntimeException.class, cut::getData);
	}

	@Test
	void encodeRefusesWhatItCannotWrite() {
		BufferedImage rgb = new BufferedImage(8, 8, BufferedImage.TYPE_3BYTE_BGR);
		// Each anonymous subclass overrides one accessor to reach one refusal; here a nonzero minX
		// must be refused with a message about offsets.
		assertRefused("offsets", new BufferedImage(8, 8, BufferedImage.TYPE_3BYTE_BGR) {
			public int getMinX() { return 1; }
		}, null);
		// A CIEXYZ colour space is refused, even with plain 8-bit samples.
		assertRefused("Color space", image(8, 8, 8, false, ColorSpace.getInstance(ColorSpace.CS_CIEXYZ), DataBuffer.TYPE_BYTE), null);
		ComponentColorModel floats = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), false, false, Transparency.OPAQUE, DataBuffer.TYPE_FLOAT);
		// Float samples are refused.
		assertRefused("float", new BufferedImage(floats, floats.createCompatibleWritableRaster(8, 8), false, null), null);
		// The sample model claims four bands while the colour model of the image has three.
		assertRefused("Illegal source", new BufferedImage(8, 8, BufferedImage.TYPE_3BYTE_BGR) {
			public SampleModel getSampleModel() { return new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, 8, 8, 4, 32, new int[] {0, 1, 2, 3}); }
		}, null);
		JP2ImageEncodeParam deep = new JP2ImageEncodeParam();
		// A 29-bit override of the sample depth is refused as too high.
		deep.setBitsPerSample(29);
		assertRefused("too high", rgb, deep);
		// Bands of 8, 8 and 4 bits are refused, because the depth must be the same for all bands.
		ComponentColorModel mixed = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), new int[] {8, 8, 4}, false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
		assertRefused("same for all", new BufferedImage(mixed, mixed.createCompatibleWritableRaster(8, 8), false, null), null);
	}

	private void assertRefused(String why, RenderedImage im, JP2ImageEncodeParam p) {
		// Any RuntimeException type passes; only its message is checked, and the message is shown
		// on failure.
		RuntimeException e = assertThrows(RuntimeException.class, () -> encode(im, p));
		assertTrue(e.getMessage().contains(why), e.getMessage());
	}

	@Test
	void customLibraryLoaderIsCalled() throws IOException {
		List<String> loaded = new ArrayList<>();
		// Records each name it is asked for before loading it, so the test can count the calls.
		JP2LibraryLoaderInterface loader = name -> {
			loaded.add(name);
			System.loadLibrary(name);
			return true;
		};
		// Clearing the static flag makes the next constructor call the loader; it is cleared again
		// before the decoder is built.
		JP2ImageEncoder.libIsLoaded = false;
		new JP2ImageEncoder(new ByteArrayOutputStream(), null, loader);
		byte[] data = encode(new BufferedImage(4, 4, BufferedImage.TYPE_BYTE_GRAY), null);
		JP2ImageEncoder.libIsLoaded = false;
		try (FileSeekableStream s = new FileSeekableStream(Files.write(dir.resolve("l.jp2"), data).toFile())) {
			assertEquals(4, new JP2ImageDecoder(s, null, loader).decodeAsRenderedImage().getWidth());
		}
		// Exactly two names must be recorded, one per cleared flag, so the framework encode in
		// between adds none.
		assertEquals(List.of("lwf_jp2_jni", "lwf_jp2_jni"), loaded);
	}

	@Test
	void encoderUsedForASecondImage() throws IOException {
		// One encoder and one param object serve two images, and the param changes between the
		// calls.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		JP2ImageEncodeParam p = new JP2ImageEncodeParam();
		p.setICCEmbedding(true);
		ImageEncoder encoder = ImageCodec.createImageEncoder("jp2", out, p);
		encoder.encode(new BufferedImage(10, 10, BufferedImage.TYPE_3BYTE_BGR));
		// Only the second file is kept, so the decode below sees the second image alone.
		out.reset();
		p.setICCEmbedding(false);
		BufferedImage second = fill(new BufferedImage(10, 10, BufferedImage.TYPE_3BYTE_BGR), 8, false);
		encoder.encode(second);
		JP2ImageDecodeParam d = new JP2ImageDecodeParam();
		d.setICCUsage(true);
		RenderedImage back = decode(out.toByteArray(), d, 0);
		assertArrayEquals(pixels(second.getData()), pixels(back.getData()));
		// Even with ICC usage on, the sRGB singleton comes back, so the first encode's embedding
		// setting must not carry over to the second file.
		assertSame(ColorSpace.getInstance(ColorSpace.CS_sRGB), back.getColorModel().getColorSpace());
	}

	@Test
	void stripsThatDoNotDivideTheHeight() throws IOException {
		JP2ImageEncodeParam p = new JP2ImageEncodeParam();
		// Seven rows per strip split 20 rows into 7, 7 and 6, so the last strip is short.
		p.setReadRowsPerStrip(7);
		assertLossless(fill(new BufferedImage(11, 20, BufferedImage.TYPE_3BYTE_BGR), 8, false), p);
	}

	@Test
	void bitDepthOverrideOnAgreeingBands() throws IOException {
		JP2ImageEncodeParam p = new JP2ImageEncodeParam();
		// The samples are masked to 12 bits inside a 16-bit image, so a 12-bit override fits every
		// band and loses nothing.
		p.setBitsPerSample(12);
		assertLossless(fill(image(9, 9, 16, false, ColorSpace.getInstance(ColorSpace.CS_sRGB), DataBuffer.TYPE_USHORT), 12, false), p);
	}

	@Test
	void metadataRoundTrip() throws Exception {
		JP2ImageEncodeParam p = new JP2ImageEncodeParam();
		byte[] id = new byte[16];
		id[0] = (byte) 0xAB;
		UUIDInformation info = new UUIDInformation();
		info.addUUID(id);
		info.setURL("file:/meta/info.xml");
		// Has a URL and no ids; the decoded metadata must report it with an empty id array.
		UUIDInformation urlOnly = new UUIDInformation();
		urlOnly.setURL("file:/meta/none.xml");
		p.setFeature(new int[] {JP2ImageEncodeParam.JP2_FEATURE_GML_METADATA});
		// The first string holds a non-ASCII character, so writing and reading the XML must use
		// the same encoding.
		p.setXMLInformation(new String[] {"<a>\u00e9</a>", "<b/>"});
		p.setIP(new byte[][] {{1, 2, 3}});
		p.setIPTC(new byte[][] {{4, 5}});
		p.setUUIDData(new UUIDData[] {new UUIDData(id, new byte[] {6, 7})});
		p.setUUIDInformation(new UUIDInformation[] {info, urlOnly});
		p.setDpiHorizontal(300);
		BufferedImage im = fill(new BufferedImage(12, 10, BufferedImage.TYPE_3BYTE_BGR), 8, false);
		byte[] data = encode(im, p);
		// Bytes 20 to 23 read "jpx " because the GML feature switched the file format to JPX.
		assertEquals("jpx ", new String(data, 20, 4, StandardCharsets.US_ASCII));

		JP2ImageDecodeParam d = new JP2ImageDecodeParam();
		// getFeature answers in the order asked, so only the second entry, the GML feature that
		// was written, is true.
		d.setFeatureInquiry(new int[] {JP2ImageEncodeParam.JP2_FEATURE_DIGITALLY_SIGNED, JP2ImageEncodeParam.JP2_FEATURE_GML_METADATA});
		assertArrayEquals(pixels(im.getData()), pixels(decode(data, d, 0).getData()));
		assertArrayEquals(new boolean[] {false, true}, decoder.getFeature());
		JP2MetaData m = decoder.getMetaData();
		assertArrayEquals(new String[] {"<a>\u00e9</a>", "<b/>"}, m.getXML());
		assertArrayEquals(new byte[][] {{1, 2, 3}}, m.getIP());
		assertArrayEquals(new byte[][] {{4, 5}}, m.getIPTC());
		assertEquals(1, m.getUUIDData().length);
		assertArrayEquals(id, m.getUUIDData()[0].getID());
		assertArrayEquals(new byte[] {6, 7}, m.getUUIDData()[0].getData());
		assertArrayEquals(new byte[][] {id}, m.getUUIDInformation()[0].getUUIDs());
		assertEquals("file:/meta/info.xml", m.getUUIDInformation()[0].getURL().toString());
		assertEquals(0, m.getUUIDInformation()[1].getUUIDs().length);
		// toString prints each byte as two lower-case hex digits and a space, one entry per line,
		// numbered from 0.
		String dump = m.toString();
		assertTrue(dump.contains("IP #0: 01 02 03 \n") && dump.contains("IPTC #0: 04 05 \n") && dump.contains("XML #1: <b/>\n")
			&& dump.contains("UUID #0 Data: 06 07 \n") && dump.contains("UUID Info #0: UUID #0: ab 00")
			&& dump.contains("UUID Info #1: Number of UUIDs: 0\nUUID Info #1: URL: file:/meta/none.xml\n"), dump);

		// With metadata reading off, the decoder's metadata is null.
		d.setMetaDataSetting(false);
		decode(data, d, 0);
		assertNull(decoder.getMetaData());
	}
}
