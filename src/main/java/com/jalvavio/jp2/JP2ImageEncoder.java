package com.jalvavio.jp2;

import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoderImpl;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The JP2ImageEncoder class contains functions that perform JPEG 2000
 * encoding
 *
 */
public class JP2ImageEncoder extends ImageEncoderImpl {
	/**
	 * Native entry point; encode ignores its return value.
	 */
	private native long JP2Encode(long licensed0, long licensed1);

	/**
	 * Constructs a JP2ImageEncoder with a specified output stream and a
	 * set of encode parameters.
	 * <p>
	 * If <code>param</code> is null, then default encoding parameters
	 * are used.  If properties are present in the <code>param</code> object,
	 * then they are used.
	 *
	 * @param output The output stream.
	 * @param param The JP2ImageEncodeParam.
	 */
	public JP2ImageEncoder(OutputStream output, ImageEncodeParam param) {
		this(output, param, null);
	}

	/**
	 * Constructs a JP2ImageEncoder with a specified output stream and a
	 * set of encode parameters.
	 * <p>
	 * If <code>param</code> is null, then default encoding parameters
	 * are used.  If properties are present in the <code>param</code> object,
	 * then they are used.
	 *
	 * @param output The output stream.
	 * @param param The JP2ImageEncodeParam.
	 * @param libraryLoader custom loader for the native library, or null to use System.loadLibrary.
	 */
	public JP2ImageEncoder(OutputStream output, ImageEncodeParam param, JP2LibraryLoaderInterface libraryLoader) {
		super(output, param);
		// verify that the lwf_jp2 library is loaded
		if (!libIsLoaded) {
			if (libraryLoader != null) {
				// use the loader passed in
				libraryLoader.loadLibrary("lwf_jp2_jni");
			} else {
				// use the system loadLibrary
				System.loadLibrary("lwf_jp2_jni");
			}
			libIsLoaded = true;
		}
		// A null param is replaced by defaults here; encode also falls back to defaults for a
		// param of any other ImageEncodeParam type.
		if (this.param == null) {
			this.param = new JP2ImageEncodeParam();
		}
	}

	// load state of the native JP2 library
	public static boolean libIsLoaded = false;

	// some member variables to store information about image characteristics
	private int m_width = 0;
	private int m_height = 0;
	private int m_channels = 0;
	private int m_bps = 0;
	private int m_isSigned = 0;
	private long m_maxBytes = 0;
	private int m_colorSpace = 0;
	private Raster m_raster;

	// JPEG 2000 parameters
	private int m_wavelet = -1;
	private int m_fileFormat = JP2ImageEncodeParam.JP2_FILE_FORMAT;
	private int m_resolutionVert = 72;
	private int m_resolutionHori = 72;
	private int m_tileWidth = 0;
	private int m_tileHeight = 0;
	private int m_tileX = 0;
	private int m_tileY = 0;
	private int m_imageX = 0;
	private int m_imageY = 0;
	private int m_codeBlockWidth = 0;
	private int m_codeBlockHeight = 0;
	private int m_levels = -1;
	private int m_layers = 0;
	private int m_progression = -1;
	private int m_roiX = 0;
	private int m_roiY = 0;
	private int m_roiWidth = 0;
	private int m_roiHeight = 0;
	private int m_roiEnh = -1;
	private int m_quantStyle = -1;
	private int m_coderOptions = 0;
	private int m_packetMarkers = 0;
	private int m_qualityStyle = -1;
	private int m_precise = 0;
	private int m_accurate = 0;
	private byte[] m_icc = null;
	private String[] m_xml = null;
	private byte[][] m_ip = null;
	private byte[][] m_iptc = null;
	private int[] m_feature = null;
	private UUIDInformation[] m_uuidInfo = null;
	private UUIDData[] m_uuidData = null;
	private int m_readRowsPerStrip = 0;

	// JP2ImageEncodeParam object
	JP2ImageEncodeParam m_param;

	// loaded image
	private RenderedImage m_image;

	/**
	 * Obtains one line of data from a specified source image and for the
	 * specified band.
	 * Each call to this function provides one line of data.
	 */
	private int[] getSourceSampleLine(int X, int Y, int cols, int band, int samples[])
	{
		int rows = 1;
		// Caches one raster and refetches only when the requested line lies outside it, so
		// consecutive lines within a strip reuse the same fetch.
		if (m_raster == null || !m_raster.getBounds().contains(X,Y,cols,rows))
		{
			// Cleared first so that if getData throws, no raster from an earlier region is left
			// for the next call.
			m_raster = null;
			if (m_readRowsPerStrip <= 0)
			{
				m_raster = m_image.getData();
			}
			else
			{
				// The strip top is Y rounded down to a multiple of the strip height: with 64 rows
				// per strip, Y = 130 fetches rows 128 to 191. The last strip ends at the image bottom.
				int top = (Y/m_readRowsPerStrip)*m_readRowsPerStrip;
				Rectangle r = new Rectangle(X, top,
					m_image.getWidth() - X, Math.min(m_readRowsPerStrip, m_image.getHeight() - top));
				m_raster = m_image.getData(r);
			}
		}
		// Raster.getSamples fills the caller's samples array when one is given and allocates a new
		// one otherwise.
		return m_raster.getSamples(X, Y, cols, rows, band, samples);
	}

	public void encode(RenderedImage image) throws IOException {
		// local image parameters
		int imageX;
		int imageY;
		SampleModel sampleModel;
		ColorSpace colorSpace;
		int[] sampleSizes;

		// get the image X, Y offset
		imageX = image.getMinX();
		imageY = image.getMinY();

		// get the width and height of the current image
		m_width = image.getWidth();
		m_height = image.getHeight();

		// store pointer to image; the raster and ICC profile of an earlier image are dropped
		m_image = image;
		m_raster = null;
		m_icc = null;

		// make sure we don't have an offset image
		if ((imageX != 0) || (imageY != 0)) {
			// this is not currently supported
			throw new RuntimeException("Non zero image offsets currently unsupported.");
		}

		// get the image sample model
		sampleModel = image.getSampleModel();

		// get the image colour model
		colorSpace = image.getColorModel().getColorSpace();

		// verify that the color space is supported, i.e. either RGB or Gray scale
		switch(colorSpace.getType()) {
		// RGB is recorded as 1 and gray as 0; every other colour space type throws before any
		// parameter is read.
		case ColorSpace.TYPE_RGB:
			m_colorSpace = 1;
			break;
		case ColorSpace.TYPE_GRAY:
			m_colorSpace = 0;
			break;
		default:
			// any other color space is currently unsupported
			throw new RuntimeException("Color space currently unsupported");
		}

		// reject float or double data since these are not
		// supported in JPEG 2000
		int transferType = sampleModel.getTransferType();
		if (transferType == DataBuffer.TYPE_FLOAT || transferType == DataBuffer.TYPE_DOUBLE) {
			throw new RuntimeException("Source image has float/double data type, currently unsupported in JP2 file format.");
		}

		// get the sample size.
		sampleSizes = image.getColorModel().getComponentSize();

		// get the sample model bands, i.e. number of bands per pixels
		m_channels = sampleModel.getNumBands();

		// verify that there is a sample size for every band and at least one band
		if ((sampleSizes.length < m_channels) || (m_channels < 1)) {
			// Needs a component size for every band and at least one band; component sizes beyond
			// the band count are ignored.
			throw new RuntimeException("Illegal source image.");
		}

		// get pointer to JP2ImageEncodeParams object
		if (param instanceof JP2ImageEncodeParam) {
			// m_param supplies every setting below, including the license passed to JP2Encode, so
			// a param of another type encodes with defaults.
			m_param = (JP2ImageEncodeParam) param;
		} else {
			m_param = new JP2ImageEncodeParam();
		}

		// A non-zero override takes the place of the first band's size as the bit depth.
		if (m_param.getBitsPerSample() != 0)
			m_bps = m_param.getBitsPerSample();
		else
			m_bps = sampleSizes[0];
		// determine whether these are signed data bytes
		// they must be either short or byte data type
		if ((transferType == DataBuffer.TYPE_SHORT) || (transferType == DataBuffer.TYPE_BYTE && m_param.getSignedByteData())) {
			// TYPE_SHORT is always signed, TYPE_BYTE only with setSignedByteData(true);
			// TYPE_USHORT and TYPE_INT are treated as unsigned.
			m_isSigned = 1;
		} else {
			// otherwise the data is unsigned.
			m_isSigned = 0;
		}

		// verify that the number of bits per color sample is acceptable

		if (m_bps > 28) {
			// 28 itself is accepted.
			throw new RuntimeException("Image sample bit depth too high.");
		}

		// verify that all color bands have the same bit depth.
		// JP2 files to not support multiple bit depths per image
		for (int c = 1; c < m_channels; c++) {
			// The bands are compared with band 0, so an override applies to bands that agree.
			if (sampleSizes[c] != sampleSizes[0]) {
				throw new RuntimeException("Sample bit depth has to be the same for all image bands");
			}
		}

		// get the requested maximum number of bytes for the JP2 file.  This is used to evaluate
		// the compression ratio to achieve.
		m_maxBytes = m_param.getCompressionSize();

		// get the filter parameter from the JPEG 2000 param
		m_wavelet = m_param.getFilter();

		// get the file format from the JPEG 2000 param
		m_fileFormat = m_param.getFileFormat();

		// get the dpi from the JPEG 2000 param
		m_resolutionVert = m_param.getDpiVertical();
		m_resolutionHori = m_param.getDpiHorizontal();

		// get the tile dimension from the JPEG 2000 param
		Dimension d = m_param.getTileDimension();
		m_tileWidth = d.width;
		m_tileHeight = d.height;

		// get the tile origin from the JPEG 2000 param
		Point p = m_param.getTileOrigin();
		m_tileX = p.x;
		m_tileY = p.y;

		// get the X,Y offset for the image
		p = m_param.getImageOffset();
		m_imageX = p.x;
		m_imageY = p.y;

		// get the codeblock size
		d = m_param.getCodeblockSize();
		m_codeBlockWidth = d.width;
		m_codeBlockHeight = d.height;

		// get the number of wavelet levels
		m_levels = m_param.getWaveletLevels();

		// get the number of layers
		m_layers = m_param.getQualityLayers();

		// get the progression  order
		m_progression = m_param.getProgressionOrder();

		// get the X,Y offset for the ROI
		p = m_param.getRoiOrigin();
		m_roiX = p.x;
		m_roiY = p.y;

		// get the size of the ROI
		d = m_param.getRoiDimension();
		m_roiWidth = d.width;
		m_roiHeight = d.height;

		// get the ROI enhancement setting
		m_roiEnh = m_param.getRoiEnhancement();

		// get the quantization style
		m_quantStyle = m_param.getQuantizationStyle();

		// get the coder options style
		m_coderOptions = m_param.getCoderOptions();

		// get the packet marker option
		m_packetMarkers = m_param.getPacketMarkers();

		// get the quality style
		m_qualityStyle = m_param.getQualityStyle();

		// get the precise setting
		m_precise = m_param.getPrecise() ? 1 : 0;

		// get the accurate setting
		m_accurate = m_param.getAccurate() ? 1 : 0;

		// check if ICC color profile is to be embedded
		if (m_param.getICCEmbedding()) {
			// get ICC color profile
			m_icc = ((ICC_ColorSpace)image.getColorModel().getColorSpace()).getProfile().getData();
		}
		// Each array handed to the native call is made non-null here, with absent metadata given
		// as length zero.
		if (m_icc == null) { /* make sure m_icc is not null */
			m_icc = new byte[0];
		}

		// get XML markup to be embedded
		m_xml = m_param.getXMLInformation();
		if (m_xml == null) { /* make sure m_xml is not null */
			m_xml = new String[0];
		}

		// get Imaging Properties
		m_ip = m_param.getIP();
		if (m_ip == null) { /* make sure m_ip is not null */
			m_ip = new byte[0][];
		}

		// get IPTC data to be embedded
		m_iptc = m_param.getIPTC();
		if (m_iptc == null) { /* make sure m_iptc is not null */
			m_iptc = new byte[0][];
		}

		// get features to be embedded
		m_feature = m_param.getFeature();
		if (m_feature == null) { /* make sure m_feature is not null */
			m_feature = new int[0];
		}

		// get UUID info to be embedded
		m_uuidInfo = m_param.getUUIDInformation();
		if (m_uuidInfo == null) { /* make sure m_uuidInfo is not null */
			m_uuidInfo = new UUIDInformation[0];
		}

		// get UUID Data to be embedded
		m_uuidData = m_param.getUUIDData();
		if (m_uuidData == null) { /* make sure m_uuidData is not null */
			m_uuidData = new UUIDData[0];
		}

		// get rows per strip for read
		m_readRowsPerStrip = m_param.getReadRowsPerStrip();

		// call native encoder function
		JP2Encode(m_param.getLicense()[0], m_param.getLicense()[1]);

		// flush the data
		output.flush();
	}
}
