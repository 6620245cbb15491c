/*
 * Adapts JP2Image to JAI's decoder interface. It supplies a default JP2ImageDecodeParam when none
 * is given. It builds the image on demand for page 0 and keeps the last image so its metadata and
 * feature flags can be read afterwards.
 */
package com.jalvavio.jp2;

import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoderImpl;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.RenderedImage;
import java.io.IOException;

public class JP2ImageDecoder extends ImageDecoderImpl
{

	private JP2Image theImage;
	private JP2LibraryLoaderInterface theLibraryLoader;
	
    public JP2ImageDecoder(SeekableStream seekablestream, ImageDecodeParam param)
    {
        this(seekablestream,param,null);
    }  	

    public JP2ImageDecoder(SeekableStream seekablestream, ImageDecodeParam param, JP2LibraryLoaderInterface aJP2LibraryLoaderInterface)
    {
        super(seekablestream, param);
        theImage = null;
        theLibraryLoader = aJP2LibraryLoaderInterface;
        
        // A default parameter object prevents JP2Image from failing on a null parameter.
        if (super.param == null) {
            super.param = new JP2ImageDecodeParam();
        }
    }

    public RenderedImage decodeAsRenderedImage(int page) throws IOException
    {
        // A JP2 stream holds one image, so only page 0 is accepted.
        if(page != 0)
        {
            throw new IOException("Illegal page requested from a JP2 image.");
        } else
        {
            // Each call builds and decodes a new JP2Image, replacing the one kept before.
            theImage = new JP2Image(input, (JP2ImageDecodeParam) param, theLibraryLoader);
            return theImage;
        }
    }

    public JP2MetaData getMetaData() {
        // Both getters return null until decodeAsRenderedImage has been called.
        if (theImage == null) return null;
        return theImage.getMetaData();
    }

    public boolean[] getFeature() {
        if (theImage == null) return null;
        return theImage.getFeature();
    }

}
