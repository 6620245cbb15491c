/*
 * Decodes a JPEG 2000 image through a native library and exposes it to JAI as a rendered image
 * made of a single tile. The constructor loads the library once, opens a native decoder handle
 * from the decode parameters, builds the sample and color models, and copies metadata out of the
 * decoder when asked. getTile decodes a requested region into a new writable raster and caches it.
 * It frees the handle once the full image is decoded; cleanup and finalize release it otherwise.
 * Each failure records an error flag and message and releases the handle.
 */
package com.jalvavio.jp2;

import com.sun.media.jai.codec.SeekableStream;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

class JP2Image extends JP2RenderedImage
{

    private JP2ImageDecodeParam param;

    /**
     * The metadata arrays start empty and are filled only when the decode parameters ask for
     * metadata.
     */
    private byte m_ipData[][];
    private byte m_iptcData[][];
    private String m_xmlData[];
    private UUIDData m_uuidData[];
    private UUIDInformation m_uuidInfoData[];
    private JP2MetaData m_metaData;
    private int m_feature[];
    private boolean m_featurePresent[];
    /**
     * This is the native decoder handle. The value 0 means no decoder, and both cleanup and
     * getTile test for it.
     */
    private long m_handle;
    private int m_bps;
    private int m_isSigned;
    private int m_toUnsigned;
    private int m_precise;
    private byte m_iccData[];
    private boolean m_reverseColorOrder;
    private SeekableStream input;
    private int numBands;
    private int dataType;
    /**
     * This caches the last decoded region. getTile returns it again for any request that lies
     * inside its bounds.
     */
    private WritableRaster theTile;
    private boolean m_Error;
    private String m_ErrorMessage;
    private boolean m_isGeoEdition;

    private native long CreateDecoder(long license0, long license1, long scalingFactor, boolean reverseColorOrder);

    private native int CleanUpDecoder(long handle);

    private native int DecodeBitmap(long handle, byte buffer[], int x, int y, int w, int h);

    private native int DecodeBitmapShort(long handle, short buffer[], int x, int y, int w, int h);

    private native int CanDecodeRegion();

    private native int GetIPNum(long handle);

    private native byte[] GetIPData(long handle, int index);

    private native int GetIPTCNum(long handle);

    private native byte[] GetIPTCData(long handle, int index);

    private native int GetXMLNum(long handle);

    private native String GetXMLData(long handle, int index);

    private native int GetUUIDNum(long handle);

    private native byte[] GetUUIDId(long handle, int index);

    private native byte[] GetUUIDData(long handle, int index);

    private native int GetUUIDInfoNum(long handle);

    private native int GetUUIDInfoDataIdNum(long handle, int index);

    private native byte[] GetUUIDInfoDataId(long handle, int index, int idIndex);

    private native String GetUUIDInfoData(long handle, int index);

    public JP2Image(SeekableStream seekablestream, JP2ImageDecodeParam param)
    {
        this(seekablestream, param, null);
    }

    public JP2Image(SeekableStream seekablestream, JP2ImageDecodeParam param, JP2LibraryLoaderInterface aJP2LibraryLoaderInterface)
    {
        this.param = null;
        m_ipData = new byte[0][];
        m_iptcData = new byte[0][];
        m_xmlData = new String[0];
        m_uuidData = new UUIDData[0];
        m_uuidInfoData = new UUIDInformation[0];
        m_metaData = null;
        m_feature = null;
        m_featurePresent = null;
        m_handle = 0L;
        m_bps = 8;

        m_isSigned = 0;
        m_toUnsigned = 1;
        m_precise = 0;
        m_iccData = null;
        m_reverseColorOrder = true;
        numBands = 3;
        m_Error = false;
        m_ErrorMessage = "";
        m_isGeoEdition = false;

        // The load flag is shared with JP2ImageEncoder, so the library is loaded at most once for
        // both classes. A loader, when one is given, receives the library name in place of
        // System.loadLibrary.
        if(!JP2ImageEncoder.libIsLoaded)
        {
            if(aJP2LibraryLoaderInterface != null)
                aJP2LibraryLoaderInterface.loadLibrary("lwf_jp2_jni");
            else
                System.loadLibrary("lwf_jp2_jni");
            JP2ImageEncoder.libIsLoaded = true;
        }

        // This native call must come after the library is loaded.
        m_isGeoEdition = CanDecodeRegion() != 0;
        theTile = null;
        input = seekablestream;
        this.param = param;
        try
        {
            // Construction fails with a NullPointerException if param is null. That error is
            // caught below, so the object is still created, but with no decoder handle.
            width = height = 1;
            m_reverseColorOrder = param.getColorOrder();
            m_toUnsigned = param.getSignConversion() ? 1 : 0;
            m_precise = param.getPrecise() ? 1 : 0;
            m_feature = param.getFeatureInquiry();
            if(m_feature != null)
                m_featurePresent = new boolean[m_feature.length];
            else
                m_featurePresent = new boolean[0];

            // The license pair, scaling factor and color order are passed to the native side when
            // the decoder is created.
            m_handle = CreateDecoder(param.getLicense()[0], param.getLicense()[1], param.getScalingFactor(), m_reverseColorOrder);

            // The sign and bit depth are written back into the caller's parameter object so the
            // caller can read them after decoding.
            param.setDecodedSigned(m_isSigned != 0);            //sets boolean
            param.setBitsPerSample(m_bps);                      //sets int

            // The tile size equals the image size, so the image is a single tile at index (0,0).
            // This is the only tile getTile accepts.
            tileWidth = width;
            tileHeight = height;
            int bandOffsets[] = new int[numBands];

            //Red=0, Green=1, Blue=2 for monochrome and color images
            //Alpha=3 for monochrome with alpha and color with alpha images
            //So, reversed, it is Alpha, Blue, Green, Red

            if(m_reverseColorOrder)
            {
                // For example, with 3 bands in reversed order the offsets are {2,1,0}: band 0
                // reads the third sample of each pixel.
                for(int i = 0; i < numBands; i++)
                    bandOffsets[i] = (numBands - 1) - i;
            } else
            {
            	for(int j = 0; j < numBands; j++)
            		bandOffsets[j] = j;
            }

        	int pixelStride = numBands;
        	// Signed shorts are kept only for samples above 8 bits that are signed and not
        	// converted; getTile must cast its buffer under the same conditions.
        	if(m_bps > 8 && m_isSigned != 0 && m_toUnsigned == 0)
        	{
        		dataType = DataBuffer.TYPE_SHORT;
        	} else
        	{
        		// For example, 12-bit samples that are signed and not converted give TYPE_SHORT.
        		// 12-bit samples that are unsigned or converted give TYPE_USHORT. Samples of 8
        		// bits or fewer always give TYPE_BYTE.
        		dataType = m_bps > 8 ? DataBuffer.TYPE_USHORT : DataBuffer.TYPE_BYTE;
        	}
        	// The samples are interleaved, so each row holds numBands samples per pixel. For
        	// example, 3 bands and width 100 give 300 samples per row.
        	int scanlineStride = numBands * width;
            sampleModel = new PixelInterleavedSampleModel(dataType, width, height, pixelStride, scanlineStride, bandOffsets);

            int componentSize[] = new int[numBands];
            for(int s = 0; s < numBands; s++)
                componentSize[s] = m_bps;

            // Two bands are treated as gray plus alpha and four as color plus alpha.
            boolean hasAlpha = numBands == 2 || numBands == 4;
            // The embedded ICC profile is used only when the parameters allow it and profile bytes
            // are present. Otherwise sRGB is used for three or more bands and gray for fewer.
            if(param.getICCUsage() && m_iccData != null)
            {
                ICC_Profile iccProfile = ICC_Profile.getInstance(m_iccData);
                ICC_ColorSpace iccColorSpace = new ICC_ColorSpace(iccProfile);

                colorModel = new ComponentColorModel(iccColorSpace, componentSize, hasAlpha, false, Transparency.OPAQUE, dataType);
            }
            else
            {
                colorModel = new ComponentColorModel(ColorSpace.getInstance(numBands >= 3 ? ColorSpace.CS_sRGB : ColorSpace.CS_GRAY), componentSize, hasAlpha, false, Transparency.OPAQUE, dataType);
            }

            // When the metadata setting is off, m_metaData stays null and the metadata arrays stay
            // empty.
            if(param.getMetaDataSetting())
            {
            	//Get the meta data
                int num;
            	// Each kind of metadata is read the same way: first a count from the decoder, then
            	// one native call per index from 0 to count - 1.
            	num = GetIPNum(m_handle);
            	m_ipData = new byte[num][];
            	for(int j = 0; j < num; ++j)
            		m_ipData[j] = GetIPData(m_handle, j);

            	num = GetIPTCNum(m_handle);
            	m_iptcData = new byte[num][];
            	for(int j = 0; j < num; ++j)
            		m_iptcData[j] = GetIPTCData(m_handle, j);

            	num = GetXMLNum(m_handle);
            	m_xmlData = new String[num];
            	for(int j = 0; j < num; ++j)
            		m_xmlData[j] = GetXMLData(m_handle, j);

            	num = GetUUIDNum(m_handle);
            	m_uuidData = new UUIDData[num];
            	for(int j = 0; j < num; ++j)
            	{
                byte[] uuidId = GetUUIDId(m_handle, j);
            		byte[] uuidData = GetUUIDData(m_handle, j);
            		m_uuidData[j] = new UUIDData(uuidId, uuidData);
            	}

            	num = GetUUIDInfoNum(m_handle);
            	m_uuidInfoData = new UUIDInformation[num];
            	for(int j = 0; j < num; ++j)
            	{
            		m_uuidInfoData[j] = new UUIDInformation();
            		String url = GetUUIDInfoData(m_handle, j);
            		// A URL that setURL rejects is ignored. The entry is still kept and still
            		// collects its UUIDs.
            		try{m_uuidInfoData[j].setURL(url);}
            		catch(Exception e){} //Wrong format for URL
            		int count = GetUUIDInfoDataIdNum(m_handle, j);
            		for(int k = 0; k < count; ++k)
            		{
            			byte[] uuid = GetUUIDInfoDataId(m_handle, j, k);
            			m_uuidInfoData[j].addUUID(uuid);
            		}
            	}

            	m_metaData = new JP2MetaData(m_xmlData, m_iptcData, m_ipData, m_uuidData, m_uuidInfoData);
            }            

        }
        catch(OutOfMemoryError oom)
        {
            m_Error = true;
            oom.printStackTrace();
            m_ErrorMessage = oom.getMessage();
            cleanup();
            throw oom;
        }
        catch(Throwable t)
        {
            m_Error = true;
            t.printStackTrace();
            m_ErrorMessage = t.getMessage();
            cleanup();
        }
        
    }

    public boolean IsGeoEdition()
    {
        return m_isGeoEdition;
    }

    /**
     * Zeroing the handle makes repeated calls harmless. This matters because the constructor,
     * getTile and finalize can all call cleanup.
     */
    private void cleanup()
    {
        if(m_handle != 0L)
        {
            CleanUpDecoder(m_handle);
            m_handle = 0L;
        }
    }

    public synchronized Raster getTile(int tileX, int tileY)
    {
        // Without a region, the whole image is decoded, which also frees the native decoder
        // afterwards.
        return getTile(tileX, tileY, new Rectangle(0, 0, width, height));
    }

    synchronized Raster getTile(int tileX, int tileY, Rectangle rectangle)
    {
        if(tileX != 0 || tileY != 0)
            throw new IllegalArgumentException("Illegal tile requested from a JP2Image.");
        // The cache is checked before the handle, so after a full decode has freed the decoder,
        // any region inside the cached tile is still served. A region outside it throws.
        if(theTile != null && theTile.getBounds().contains(rectangle))
            return theTile;
        if(m_handle == 0L)
            throw new IllegalArgumentException("No valid JP2ImageDecoder.");
        try
        {
            // The new raster is placed at the tile origin offset by the region's x and y. Its size
            // is the region's width and height.
            Point point = new Point(tileXToX(0), tileYToY(0));
            point.x += rectangle.x;
            point.y += rectangle.y;

            theTile = Raster.createWritableRaster(sampleModel.createCompatibleSampleModel(rectangle.width, rectangle.height), point);
            // These branches repeat the conditions that chose dataType in the constructor. Each
            // cast must match the data buffer that the sample model creates.
            if(m_bps <= 8)
            {
                DataBufferByte databufferbyte = (DataBufferByte)theTile.getDataBuffer();
                DecodeBitmap(m_handle, databufferbyte.getData(), rectangle.x, rectangle.y, rectangle.width, rectangle.height);
            }
            else
            if(m_isSigned != 0 && m_toUnsigned == 0)
            {
                DataBufferShort databuffershort = (DataBufferShort)theTile.getDataBuffer();
                DecodeBitmapShort(m_handle, databuffershort.getData(), rectangle.x, rectangle.y, rectangle.width, rectangle.height);
            }
            else
            {
                DataBufferUShort databufferushort = (DataBufferUShort)theTile.getDataBuffer();
                DecodeBitmapShort(m_handle, databufferushort.getData(), rectangle.x, rectangle.y, rectangle.width, rectangle.height);
            }
            // The whole image has been decoded, so the native decoder is no longer needed
            if(rectangle.equals(new Rectangle(0, 0, width, height)))
                cleanup();
        }
        catch(OutOfMemoryError oom)
        {
            m_Error = true;
            oom.printStackTrace();
            m_ErrorMessage = oom.getMessage();
            cleanup();
            throw oom;
        }
        catch(Throwable t)
        {
            // The failure is recorded and thrown; the tile, not fully decoded, is not kept.
            m_Error = true;
            t.printStackTrace();
            m_ErrorMessage = t.getMessage();
            cleanup();
            theTile = null;
            throw new RuntimeException(m_ErrorMessage, t);
        }
        
        return theTile;
        
    }

    /**
     * This releases the native decoder if it has not already been freed by a full decode or a
     * failure.
     */
    protected void finalize()
        throws Throwable
    {
        cleanup();
        super.finalize();
    }

    public JP2MetaData getMetaData()
    {
        // This returns null unless metadata was requested and the constructor got that far without
        // an error.
        return m_metaData;
    }

    public boolean[] getFeature()
    {
        // The array has one entry per requested feature, or none when no features were requested.
        // It is null if construction failed before the request was read.
        return m_featurePresent;
    }


}
