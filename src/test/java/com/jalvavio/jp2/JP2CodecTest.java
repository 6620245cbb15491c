/*
 * Covers header recognition, the refusal of parameter objects of a foreign type, the bounds checks
 * of the encode parameters, and the cutting of UUIDs to sixteen bytes.
 */
package com.jalvavio.jp2;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageEncodeParam;
import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What runs without the native library. */
class JP2CodecTest {

	/**
	 * Registered once for the class, so the lookups by name in codecRefusesParamsOfAForeignType
	 * find the codec.
	 */
	@BeforeAll
	static void register() {
		ImageCodec.registerCodec(new JP2Codec());
	}

	@Test
	void recognizesJP2SignatureAndRawCodestreamOnly() {
		JP2Codec codec = new JP2Codec();
		byte[] jp2 = {0, 0, 0, 12, 'j', 'P', ' ', ' ', 13, 10, (byte) 0x87, 10};
		byte[] j2k = {(byte) 0xFF, 0x4F, (byte) 0xFF, 0x51, 0, 0, 0, 0, 0, 0, 0, 0};
		byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13};
		// badBox differs from jp2 in the fourth byte only, so recognition must look at more than
		// the letters to refuse it.
		byte[] badBox = jp2.clone();
		badBox[3] = 13;
		assertTrue(codec.isFormatRecognized(jp2));
		assertTrue(codec.isFormatRecognized(j2k));
		assertFalse(codec.isFormatRecognized(png));
		assertFalse(codec.isFormatRecognized(badBox));
	}

	@Test
	void codecRefusesParamsOfAForeignType() {
		// The upper-case name finds the same codec, because the registry lowers names both when
		// storing and when looking up.
		assertThrows(ClassCastException.class,
			() -> ImageCodec.createImageEncoder("JP2", new ByteArrayOutputStream(), new ImageEncodeParam() {}));
		// A null stream is passed, and the test still expects the foreign parameter type to end in
		// a ClassCastException.
		assertThrows(ClassCastException.class,
			() -> ImageCodec.createImageDecoder("jp2", null, new ImageDecodeParam() {}));
	}

	@Test
	void encodeParamChecksItsBounds() {
		JP2ImageEncodeParam p = new JP2ImageEncodeParam();
		// A compression size below 500 throws, while 500 and also 0 are accepted, so 0 is an
		// allowed value apart from the lower bound.
		assertThrows(IllegalArgumentException.class, () -> p.setCompressionSize(499));
		p.setCompressionSize(500);
		p.setCompressionSize(0);
		assertThrows(IllegalArgumentException.class, () -> p.setQualityLayers(0));
		assertThrows(IllegalArgumentException.class, () -> p.setQualityLayers(33));
		p.setQualityLayers(32);
		assertThrows(IllegalArgumentException.class, () -> p.setWaveletLevels(-1));
		assertThrows(IllegalArgumentException.class, () -> p.setWaveletLevels(17));
		p.setWaveletLevels(16);
		// Sizes of 64 by 128 and 2 by 8 are refused, while 64 by 64 and 0 by 4 pass, and the
		// getter returns exactly what was set.
		assertThrows(IllegalArgumentException.class, () -> p.setCodeblockSize(new Dimension(64, 128)));
		assertThrows(IllegalArgumentException.class, () -> p.setCodeblockSize(new Dimension(2, 8)));
		p.setCodeblockSize(new Dimension(64, 64));
		p.setCodeblockSize(new Dimension(0, 4));
		assertEquals(new Dimension(0, 4), p.getCodeblockSize());
		// Asking for the GML metadata feature switches the file format to JPX, which
		// metadataRoundTrip also checks in the written bytes.
		p.setFeature(new int[] {JP2ImageEncodeParam.JP2_FEATURE_GML_METADATA});
		assertEquals(JP2ImageEncodeParam.JPX_FILE_FORMAT, p.getFileFormat());
	}

	@Test
	void uuidInformationKeepsSixteenBytesEach() {
		UUIDInformation info = new UUIDInformation();
		// A 20-byte id is kept as its first 16 bytes: byte 15 survives, byte 16 is dropped, and
		// 255 stored in a byte reads back as -1.
		byte[] id = new byte[20];
		id[0] = (byte) 255;
		id[15] = 15;
		id[16] = 16;
		info.addUUID(id);
		byte[][] ids = info.getUUIDs();
		assertEquals(1, ids.length);
		assertEquals(16, ids[0].length);
		assertEquals(-1, ids[0][0]);
		assertEquals(15, ids[0][15]);
	}
}
