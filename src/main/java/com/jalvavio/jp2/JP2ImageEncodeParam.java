package com.jalvavio.jp2;

import com.sun.media.jai.codec.ImageEncodeParam;

import java.awt.Dimension;
import java.awt.Point;

/**
 * The JP2ImageEncodeParam class is used to define parameters for JPEG 2000 encoding.
 *
 */
public class JP2ImageEncodeParam implements ImageEncodeParam {
	/**
	 * Plain holder for encoder settings. Setters store values and object references as given, and
	 * only setCompressionSize, setQualityLayers, setWaveletLevels and setCodeblockSize check their
	 * input. JP2ImageEncoder copies every value out when encode starts, so later changes have no
	 * effect on that call.
	 */
	private static final long serialVersionUID = 0L;

	private void initialize() {
		// Every constructor calls this first, so the array exists before the license parts are
		// written.
		m_license = new long[2];
		m_license[0] = 0;
		m_license[1] = 0;
		fileSize = 0L;
	}

	/**
	 * Constructs parameters with no license values set.
	 */
	public JP2ImageEncodeParam() {
		initialize();
	}

	/**
	 * Constructs parameters with the given license values.
	 * @param license0 first part of license
	 * @param license1 second part of license
	 */
	public JP2ImageEncodeParam(long license0, long license1) {
		initialize();
		m_license[0] = license0;
		m_license[1] = license1;
	}
	
	/**
	 * Constructs parameters with the given license values and a desired file size.
	 * @param license0 first part of license
	 * @param license1 second part of license
	 * @param fileSize desired JP2 file size in bytes
	 */
	public JP2ImageEncodeParam(long license0, long license1, long fileSize) {
		initialize();
		m_license[0] = license0;
		m_license[1] = license1;
		// Assigned directly, so the rule in setCompressionSize (0, or at least 500) is not applied
		// to this value.
		this.fileSize = fileSize;
	}
	
	// license information
	private long[] m_license;
	
	/**
	 * Function to set the license information in the parameter object.
	 * @param license0 first part of license
	 * @param license1 second part of license
	 */
	public void setLicense(long license0, long license1) {
		m_license[0] = license0;
		m_license[1] = license1;
	}
	
	/**
	 * Function to get the license information from the parameter object.
	 * @return license
	 */
	public long[] getLicense() {
		// Returns the stored array itself, not a copy; writing to it changes the license this
		// object holds.
		return m_license;
	}
	
	
	// tile dimensions
	private Dimension tileDimension = new Dimension(0,0);

	// X,Y tile origin
	private Point tileOrigin = new Point();

	// the codeblock size
	private Dimension codeblockSize = new Dimension(0,0);
	
	// X,Y offset of the image
	private Point imageOffset = new Point();
	
	// JPEG 2000 file format
	private int format = JP2_FILE_FORMAT;

	// visual quality style
	private int qualityStyle = JP2_QUALITY_PSNR;
	
	// progression order
	private int progressionOrder = JP2_PROGRESSION_LRCP;
	
	// filter type
	private int filter = -1;
	
	// quantization style
	private int quantizationStyle = -1;

	// precise quantization
	private boolean m_precise = false;
	
	// accurate quantization
	private boolean m_accurate = false;
	
	// target file size
	private long fileSize = 0;
	
	// number of quality layers
	private int layers = 1;
	
	// option to include packet markers in codestream
	private int packetMarkers = JP2_PACKET_MARKERS_NONE;
	
	// coder options
	private int coderOptions = 0;
	
	// number of wavelet levels
	private int filterLevels = -1;

	// default is 72 dpi
	private int dpiHori = 72;
	
	// default is 72 dpi
	private int dpiVert = 72;
	
	// ROI size
	private Dimension roiDimension = new Dimension(0,0);

	// X,Y ROI start
	private Point roiOrigin = new Point();

	// ROI enhancements
	private int roiEnhancement = -1;
	
	// embed ICC color profile
	private boolean iccEmbed = false;

	// signed byte data
	private boolean signedByteData = false;
	
	// bits per sample
	private int bps = 0;
	
	// XML
	private String[] xml = null;
	
	// Image Properties
	private byte[][] ip = null;

	// IPTC data
	private byte[][] iptc = null;
	
	// features
	private int[] feature = null;

	// UUID info
	private UUIDInformation[] uuidInfo = null;

	// UUID data
	private UUIDData[] uuidData = null;
	
	// rows per strip for read
	private int readRowsPerStrip = 0;

	/**
	 * Constant for JPEG 2000 codestream format. The JPC is a 
	 * raw bitstream of the codestream with no JP2 boxes at the file level.
	 */
	public static final int JPC_CODE_STREAM = 0;

	/** Constant for the JP2 file format. */
	public static final int JP2_FILE_FORMAT = 1;

	/** Constant for the JPX file format. */
	public static final int JPX_FILE_FORMAT = 2;

	/** Constant to request the best quality for the compressed file size. 
	 * This is the default option. */	
	public static final int JP2_QUALITY_PSNR = 0;

	/** Constant to request high visual quality for small compressed files 
	 * less than 0.5 bits per pixels. */
	public static final int JP2_QUALITY_VISUAL_SMALL = 1;

	/** Constant to request high visual quality for medium compressed files 
	 * less than 2.0 bits per pixels. */
	public static final int JP2_QUALITY_VISUAL_MEDIUM = 2;

	/** Constant to request high visual quality for large compressed files 
	 * greater than 2.0 bits per pixels. */
	public static final int JP2_QUALITY_VISUAL_LARGE = 3;

	/** Constant to request not to embed packet markers in the bitstream. 
	 * This is the default option. */
	public static final int JP2_PACKET_MARKERS_NONE = 0;
	
	/** Constant to request to embed a packet marker at the beginning of 
	 * every packet in the bitstream. */
	public static final int JP2_PACKET_MARKERS_BEGIN = 1;

	/** Constant to request to embed a packet marker at the end of every 
	 * packet header in the bitstream. */
	public static final int JP2_PACKET_MARKERS_END = 2;

	/** Constant to request to embed both JP2_PACKET_MARKERS_BEGIN and JP2_PACKET_MARKERS_END. */
	public static final int JP2_PACKET_MARKERS_BOTH = 3;

	/** Constant to request the no wavelet quantization style.  This is the
	 *  lossless method. */
	public static final int JP2_QUANT_NONE = 0;

	/** Constant to request the expounded quantization style.  This supplies
	 * a quantization step for each wavelet subband.  This is a lossy method. */
	public static final int JP2_QUANT_EXPOUNDED = 2;

	/** Constant to request the derived quantization style.  This supplies
	 * a quantization step for LL subband only. */
	public static final int JPW_QUANT_DERIVED = 1;

	/** Constant for progression order 0. Layer-Resolution-Component-Position progression. */
    public static final int JP2_PROGRESSION_LRCP = 0;
    /** Constant for progression order 1. Resolution-Layer-Component-Position progression. */
    public static final int JP2_PROGRESSION_RLCP = 1;
    /** Constant for progression order 2. Resolution-Position-Component-Layer progression. */
    public static final int JP2_PROGRESSION_RPCL = 2;
    /** Constant for progression order 3. Position-Component-Resolution-Layer progression. */
    public static final int JP2_PROGRESSION_PCRL = 3;
    /** Constant for progression order 4. Component-Position-Resolution-Layer progression. */
    public static final int JP2_PROGRESSION_CPRL = 4;

	/** Constant to request the 9 x 7 irreversible filter. */
	public static final int JP2_WAVELET_9_7 = 0;

	/** Constant to request the 5 x 3 reversible filter.  This is used for lossless compression. */
	public static final int JP2_WAVELET_5_3 = 1;
	
	/** Constant to request the reset of M-Ct coder contexts during each pass of the EBCOT code blocks for error resiliency. */
	public static final int JP2_CODER_CONTEXT_RESET = 2;
	
	/** Constant to request the termination of every coding pass in the EBCOT code blocks for error resiliency. */
	public static final int JP2_CODER_ALL_PASS_TERMINATE = 4;
	
	/** Constant to request the use of vertical causal context for EBCOT code blocks for error resiliency. */
	public static final int JP2_CODER_VERTICAL_CAUSAL_CONTEXT = 8;
	
	/** Constant to request the prediction of termination pass for EBCOT code blocks for error resiliency. */
	public static final int JP2_CODER_PREDICTABLE = 16;
	
	/** Constant to request the addition of segmentation symbols at the end of each clean-up pass in the EBCOT code blocks for error resiliency. */
	public static final int JP2_CODER_SEGMENTATION_SYMBOLS = 32;

	/** Constant for ROI metadata JP2 Feature. */
	public static final int JP2_FEATURE_ROI_METADATA = 34;
	/** Constant for Content metadata JP2 Feature. */
	public static final int JP2_FEATURE_CONTENT_METADATA = 36;
	/** Constant for history metadata JP2 Feature. */
	public static final int JP2_FEATURE_HISTORY_METADATA = 37;
	/** Constant for creation metadata JP2 Feature. */
	public static final int JP2_FEATURE_CREATION_METADATA = 38;
	/** Constant for digital signature metadata JP2 Feature. */
	public static final int JP2_FEATURE_DIGITALLY_SIGNED = 39;
	/** Constant for checksummed metadata JP2 Feature. */
	public static final int JP2_FEATURE_CHECKSUMMED = 40;
	/** Constant for GML metadata JP2 Feature. */
	public static final int JP2_FEATURE_GML_METADATA = 67;

	/** Sets the image offset X,Y from origin for encode. */
	public void setImageOffset(Point imageOffset) {
		// The Point is stored, not copied, so moving it later changes the offset the encoder
		// reads.
		this.imageOffset = imageOffset;
	}

	/** Gets the image offset X,Y from origin for encode. */
	public Point getImageOffset() {
		return imageOffset;
	}

	/** Sets the tile dimensions for encode. */
	public void setTileDimension(Dimension tileDimension) {
		// Stored by reference like the other Dimension and Point settings; the encoder reads width
		// and height only when encode runs.
		this.tileDimension = tileDimension;
	}

	/** Gets the tile dimensions for encode. */
	public Dimension getTileDimension() {
		return tileDimension;
	}

	/** Sets the tile origin X,Y from image origin for encode. */
	public void setTileOrigin(Point tileOrigin) {
		this.tileOrigin = tileOrigin;
	}

	/** Gets the tile origin X,Y from level 0 origin for encode. */
	public Point getTileOrigin() {
		return tileOrigin;
	}

	/** Sets the desired JP2 file size in bytes. The value must be 0 or at least 500. */
	public void setCompressionSize(long fileSize) {
		// 0 is accepted alongside 500 and above, so 499 and negative values throw while 0 passes;
		// 0 is also the default.
		if ((fileSize < 500) && (fileSize != 0)) {
			throw new IllegalArgumentException("In appropriate file size. Please see JAVA Doc for proper sizing.");
		}
		this.fileSize = fileSize;
	}

	/** Gets the desired JP2 file size in bytes for encode. */
	public long getCompressionSize() {
		return fileSize;
	}

	/**	Sets the desired JP2 file format.  The default is the JP2 
	 * file format. */
	public void setFileFormat(int format) {
		this.format = format;
	}
	/** Gets the desired JP2 file format for encode. */
	public int getFileFormat() {
		return format;
	}

	/** Sets the number of layers if quality progressive streams are desired.  */
	public void setQualityLayers(int layers) {
		// Both ends are allowed: 1 and 32 pass, 0 and 33 throw.
		if ((layers < 1)||(layers>32)) {
			throw new IllegalArgumentException("JPEG 2000 images only support between 1 and 32 layers.");
		}
		this.layers = layers;
	}

	/** Gets the number of layers if quality progressive streams are desired. */
	public int getQualityLayers() {
		return layers;
	}
	
	/** Sets the coder options. */
	public void setCoderOptions(int coderOptions) {
		// The JP2_CODER_* constants are distinct bits (2, 4, 8, 16, 32), so several can be passed
		// together with |. For example, CONTEXT_RESET | VERTICAL_CAUSAL_CONTEXT gives 10. The
		// value itself is not checked.
		this.coderOptions = coderOptions;
	}

	/** Gets the coder options. */
	public int getCoderOptions() {
		return coderOptions;
	}
	
	/** Sets the number of wavelet levels, between 0 and 16. */
	public void setWaveletLevels(int filterLevels) {
		// Accepts 0 through 16 inclusive. The default of -1 lies outside this range, so once a
		// level count is set it cannot be put back to -1 here.
		if (((filterLevels < 0) || (filterLevels > 16)) ) {
			throw new IllegalArgumentException("JPEG 2000 images support between 0 and 16 wavelet filter levels.");
		}
		this.filterLevels = filterLevels;
	}

	/** Gets the number of wavelet levels. */
	public int getWaveletLevels() {
		return filterLevels;
	}
	
	/**
	 * Sets the quantization style for the JP2 encode params. The default
	 * is -1.
	 */
	public void setQuantizationStyle(int quantizationStyle) {
		// Any int is stored without checking it against the constants; -1 stays in place until
		// this is called.
		this.quantizationStyle = quantizationStyle;
	}

	/** Gets the quantization style for the JP2 encode params. */
	public int getQuantizationStyle() {
		return quantizationStyle;
	}
	
	/**
	 * Sets the width and height of the codeblock. The area of the code block must not
	 * exceed 4096 samples, and width and height must each be 0 or at least 4.
	 */
	public void setCodeblockSize(Dimension codeblockSize) {
		// Exactly 4096 is allowed: 64 x 64 passes, 64 x 128 = 8192 throws. The area test runs
		// first, so 2 x 4096 is reported as an area error even though its width is also too small.
		if ((codeblockSize.width * codeblockSize.height) > 4096) {
			throw new IllegalArgumentException("JPEG 2000 images require codeblocks of a total area less than 4096 samples.");
		}
		// A side of 0 is accepted, as in the 0 x 0 default; otherwise each side needs at least 4,
		// so 4 x 4 passes and 2 x 8 throws.
		if ((codeblockSize.width < 4 && codeblockSize.width != 0 )|| (codeblockSize.height < 4 && codeblockSize.height != 0)) {
			throw new IllegalArgumentException("The codeblock width or height is invalid.");
		}
		this.codeblockSize = codeblockSize;
	}

	/** Gets the width and height of the codeblock for the JP2 encode params. */
	public Dimension getCodeblockSize() {
		return codeblockSize;
	}
	
	
	/**
	 * Sets the visual quality style that the encoder should try to achieve. Choices include
	 * JP2_QUALITY_PSNR, JP2_QUALITY_VISUAL_SMALL, JP2_QUALITY_VISUAL_MEDIUM and
	 * JP2_QUALITY_VISUAL_LARGE.
	 */
	public void setQualityStyle(int qualityStyle) {
		this.qualityStyle = qualityStyle;
	}
	
	/** Gets the visual quality style for the JP2 encode params. */
	public int getQualityStyle() {
		return qualityStyle;
	}
	
	/**
	 * Sets whether the encoder should use more precision for the transformed data.
	 */
	public void setPrecise(boolean m_precise) {
		this.m_precise = m_precise;
	}

	/** Gets the precise setting for the JP2 encode params. */
	public boolean getPrecise() {
		return m_precise;
	}

	/**
	 * Sets whether the encoder should use more accurate values when storing the data.
	 */
	public void setAccurate(boolean m_accurate) {
		this.m_accurate = m_accurate;
	}

	/** Gets the accurate setting for the JP2 encode params. */
	public boolean getAccurate() {
		return m_accurate;
	}

	/**
	 * For JPEG 2000 encoding, the user can specify when to include
	 * JPEG 2000 packet markers with the bitstream.  This includes
	 * SOP markers, EPH markers or both.
	 */
	public void setPacketMarkers(int packetMarkers) {
		// JP2_PACKET_MARKERS_BOTH is 3, which equals BEGIN (1) | END (2). The value is stored
		// without a range check.
		this.packetMarkers = packetMarkers;
	}

	/** Gets the packet markers option for the JP2 encode params. */
	public int getPacketMarkers() {
		return packetMarkers;
	}

	/**	Sets the filter type. To chose the 9x7 filter, use JP2_WAVELET_9_7.
	 * To chose 5x3 filter, use JP2_WAVELET_5_3. */
	public void setFilter(int filter) {
		// The default of -1 matches neither wavelet constant and is passed on unchanged by the
		// encoder when this is not called.
		this.filter = filter;
	}

	/** Gets the filter type for the JP2 encode params. */
	public int getFilter() {
		return filter;
	}

	/**
	 * The  progression order of the packets can be set here.
	 * The default is set to JP2_PROGRESSION_LRCP.
	 */
	public void setProgressionOrder(int progressionOrder) {
		this.progressionOrder = progressionOrder;
	}

	/** Gets the progression order for the JP2 encode params. */
	public int getProgressionOrder() {
		return progressionOrder;
	}

	/**	The horizontal dpi resolution setting for a JP2 or JPC codestream an be set here.
	 * The default setting is 72 dpi.
	 */
	public void setDpiHorizontal(int dpiHori) {
		this.dpiHori = dpiHori;
	}

	/** Gets the horizontal dpi resolution for the JP2 encode params. */
	public int getDpiHorizontal() {
		return dpiHori;
	}

	/**
	 * The vertical dpi resolution setting for a JP2 or JPC codestream an be set here.
	 * The default setting is 72 dpi.
	 */
	public void setDpiVertical(int dpiVert) {
		this.dpiVert = dpiVert;
	}

	/** Gets the vertical dpi resolution for the JP2 encode params. */
	public int getDpiVertical() {
		return dpiVert;
	}

	/** Sets the Region of Interest (ROI) dimension. If a non-zero ROI setting is desired this should 
	 * be added in conjuction with ROI origin. */
	public void setRoiDimension(Dimension roiDimension) {
		// The encoder copies ROI size and origin separately, so setting only one leaves the other
		// at its zero default.
		this.roiDimension = roiDimension;
	}

	/** Gets the Region of Interest (ROI) dimension. */
	public Dimension getRoiDimension() {
		return roiDimension;
	}

	/** Sets the Region of Interest (ROI) X,Y offset. */
	public void setRoiOrigin(Point roiOrigin) {
		this.roiOrigin = roiOrigin;
	}

	/** Gets the Region of Interest (ROI) X,Y offset. */
	public Point getRoiOrigin() {
		return roiOrigin;
	}

	/** Set the ROI mask enhancement priority. The default is -1. */
	public void setRoiEnhancement(int roiEnhancement) {
		this.roiEnhancement = roiEnhancement;
	}

	/** Gets the ROI mask enhancement priority. */
	public int getRoiEnhancement() {
		return roiEnhancement;
	}
	
	/** Sets the XML markup to be embedded in the JPEG2000 file */
	public void setXMLInformation(String[] xml) {
		// Stored as given; null is the default, and the encoder turns null into an empty array
		// before encoding.
		this.xml = xml;
	}
	
	/** Gets the XML markup from the JPEG2000 encode params */
	public String[] getXMLInformation() {
		return xml;
	}
	
	/** Sets the imaging properties to be embedded in the JPEG2000 file */
	public void setIP(byte[][] ip) {
		this.ip = ip;
	}
	
	/** Gets the imaging properties from the JPEG2000 encode params */
	public byte[][] getIP() {
		return ip;
	}
	
	/** Sets the IPTC data to be embedded in the JPEG2000 file */
	public void setIPTC(byte[][] iptc) {
		this.iptc = iptc;
	}
	
	/** Gets the IPTC data from the JPEG2000 encode params */
	public byte[][] getIPTC() {
		return iptc;
	}
	
	/** Sets the features to be emdedded in the JPEG 2000 file.  This switches the file format to JPX. */
	public void setFeature(int[] feature) {
		// default to JPX file format in the presence of this property.
		this.setFileFormat(JPX_FILE_FORMAT);
		// The format was forced to JPX just above, even when feature is null or empty. A later
		// setFileFormat call overrides it, so call order decides the format.
		this.feature = feature;
	}
	
	/** Gets the features to be emdedded in the JPEG 2000 file. */
	public int[] getFeature() {
		return feature;
	}

	/** Sets the inclusion of ICC colour profile embedding */
	public void setICCEmbedding(boolean iccEmbed) {
		this.iccEmbed = iccEmbed;
	}
	
	/** Gets the ICC colour profile embedding  option for the JP2 encode params. */
	public boolean getICCEmbedding() {
		return iccEmbed;
	}
	
	/** Sets the UUID data to be emdedded in the JPEG 2000 file. */
	public void setUUIDData(UUIDData[] uuidData) {
		this.uuidData = uuidData;
	}
	
	/** Gets the UUID data to be emdedded in the JPEG 2000 file. */
	public UUIDData[] getUUIDData() {
		return uuidData;
	}

	/** Sets the UUID information to be emdedded in the JPEG 2000 file. */
	public void setUUIDInformation(UUIDInformation[] uuidInfo) {
		this.uuidInfo = uuidInfo;
	}
	
	/** Gets the UUID information to be emdedded in the JPEG 2000 file. */
	public UUIDInformation[] getUUIDInformation() {
		return uuidInfo;
	}

	/**
	 * Allows user to identify the data type of an 8-bit-per-sample
	 * file as byte or signed byte.  This is for encoding only.
	 * @param flag The boolean value of whether these are signed byte samples.
	 */
	public void setSignedByteData(boolean flag) {
		// The encoder reads this only for TYPE_BYTE data; TYPE_SHORT samples are treated as signed
		// whatever this flag says.
		this.signedByteData = flag;
	}
	
	/**
	 * Allows the application to override the bit depth (bits per sample)
	 * for compression.  A value of 0 keeps the original bit depth.
	 * @param bps the desired bit depth
	 */
	public void setBitsPerSample(int bps) {
		// A non-zero value replaces the component size as the bit depth. The encoder still
		// requires all bands to have the same size. Values above 28 are rejected by the encoder,
		// not here.
		this.bps = bps;
	}

	/**
	 * Allows the application to determine whether the sample native data type is byte or signed
	 * byte.
	 * @return whether the sample data type is signed byte
	 */
	public boolean getSignedByteData() {
		return signedByteData;
	}

	/**
	 * Allows the application to determine what the bits per sample 
	 * will be for compression.
	 * @return the desired bit depth, or 0 if it matches the original bit depth
	 */
	public int getBitsPerSample() {
		return bps;
	}

	/**
	 * Allows the application to determine the number of read rows per strip to be used while tiling.
	 * @return the number of read rows per strip.
	 */
	public int getReadRowsPerStrip() {
		return readRowsPerStrip;
	}

	/**
	 * This method allows the application to set the number of read rows per strip
	 * @param readRowsPerStrip number of read rows per strip.
	 */
	public void setReadRowsPerStrip(int readRowsPerStrip) {
		// 0 or a negative value makes the encoder fetch the whole image as one raster. A positive
		// value makes it fetch strips of this many rows, aligned to multiples of it.
		this.readRowsPerStrip = readRowsPerStrip;
	}
}
