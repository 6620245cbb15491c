package com.jalvavio.jp2;

import com.sun.media.jai.codec.ImageDecodeParam;

/**
 * The JP2ImageDecodeParam class is used to define parameters for JPEG 2000 decoding. After a
 * decode it also reports the bit depth and signedness of the decoded samples.
 *
 */
public class JP2ImageDecodeParam implements ImageDecodeParam {

	// license information
	private long[] m_license = new long[2];

	// reversed color order, as the band offsets of JP2Image expect by default
	private boolean colorOrder = true;

	// shift signed samples to unsigned
	private boolean signConversion = true;

	// precise decoding
	private boolean precise = false;

	// features to look for in the file
	private int[] featureInquiry = null;

	// number of resolution levels to drop, 0 for full size
	private int scalingFactor = 0;

	// use the embedded ICC colour profile
	private boolean iccUsage = false;

	// read the metadata
	private boolean metaData = true;

	// reported by the decoder
	private boolean decodedSigned = false;
	private int bps = 0;

	/**
	 * Constructs parameters with no license values set.
	 */
	public JP2ImageDecodeParam() {
	}

	/**
	 * Constructs parameters with the given license values.
	 * @param license0 first part of license
	 * @param license1 second part of license
	 */
	public JP2ImageDecodeParam(long license0, long license1) {
		setLicense(license0, license1);
	}

	/** Sets the license information. */
	public void setLicense(long license0, long license1) {
		m_license[0] = license0;
		m_license[1] = license1;
	}

	/** Gets the license information. */
	public long[] getLicense() {
		return m_license;
	}

	/** Sets whether the decoder delivers the colour components in reverse order. */
	public void setColorOrder(boolean colorOrder) {
		this.colorOrder = colorOrder;
	}

	/** Gets whether the colour components are delivered in reverse order. */
	public boolean getColorOrder() {
		return colorOrder;
	}

	/** Sets whether signed samples are shifted to unsigned values. */
	public void setSignConversion(boolean signConversion) {
		this.signConversion = signConversion;
	}

	/** Gets whether signed samples are shifted to unsigned values. */
	public boolean getSignConversion() {
		return signConversion;
	}

	/** Sets whether the decoder should use more precision. */
	public void setPrecise(boolean precise) {
		this.precise = precise;
	}

	/** Gets the precise setting. */
	public boolean getPrecise() {
		return precise;
	}

	/** Sets the JP2_FEATURE_* values to look for in the file; see JP2ImageDecoder.getFeature. */
	public void setFeatureInquiry(int[] featureInquiry) {
		this.featureInquiry = featureInquiry;
	}

	/** Gets the features to look for in the file. */
	public int[] getFeatureInquiry() {
		return featureInquiry;
	}

	/** Sets the number of resolution levels to drop: each level halves width and height. */
	public void setScalingFactor(int scalingFactor) {
		this.scalingFactor = scalingFactor;
	}

	/** Gets the number of resolution levels to drop. */
	public int getScalingFactor() {
		return scalingFactor;
	}

	/** Sets whether an embedded ICC colour profile gives the colour space of the image. */
	public void setICCUsage(boolean iccUsage) {
		this.iccUsage = iccUsage;
	}

	/** Gets whether an embedded ICC colour profile is used. */
	public boolean getICCUsage() {
		return iccUsage;
	}

	/** Sets whether the metadata of the file is read. */
	public void setMetaDataSetting(boolean metaData) {
		this.metaData = metaData;
	}

	/** Gets whether the metadata of the file is read. */
	public boolean getMetaDataSetting() {
		return metaData;
	}

	/** Set by the decoder: whether the decoded samples are signed. */
	public void setDecodedSigned(boolean decodedSigned) {
		this.decodedSigned = decodedSigned;
	}

	/** Gets whether the decoded samples are signed. */
	public boolean getDecodedSigned() {
		return decodedSigned;
	}

	/** Set by the decoder: the bit depth of the decoded samples. */
	public void setBitsPerSample(int bps) {
		this.bps = bps;
	}

	/** Gets the bit depth of the decoded samples. */
	public int getBitsPerSample() {
		return bps;
	}
}
