/*
 * Registers a JAI codec named "jp2". It reports JP2ImageEncodeParam and JP2ImageDecodeParam as its
 * parameter classes, accepts any image for encoding, and builds a JP2ImageEncoder or
 * JP2ImageDecoder from a stream and an optional parameter object. It recognizes the format from
 * the first 12 header bytes.
 */
package com.jalvavio.jp2;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.ImageEncodeParam;
import com.sun.media.jai.codec.ImageEncoder;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.RenderedImage;
import java.io.OutputStream;

public final class JP2Codec extends ImageCodec
{

 public JP2Codec()
 {
 }

 public String getFormatName()
 {
  return "jp2";
 }

 public Class getEncodeParamClass()
 {
  return JP2ImageEncodeParam.class;
 }

 public Class getDecodeParamClass()
 {
  return JP2ImageDecodeParam.class;
 }

 public boolean canEncodeImage(RenderedImage renderedimage, ImageEncodeParam imageencodeparam)
 {
  // Every image is accepted here, whatever its bands or data type.
  return true;
 }

 protected ImageEncoder createImageEncoder(OutputStream outputstream, ImageEncodeParam imageencodeparam)
 {
     JP2ImageEncodeParam param = null;
     // A null parameter is passed on as null, and the encoder receives null. A non-null parameter
     // of any other class fails the cast with a ClassCastException.
     if (imageencodeparam != null) {
         param = (JP2ImageEncodeParam)imageencodeparam;
     }
     return new JP2ImageEncoder(outputstream, param);
 }

 protected ImageDecoder createImageDecoder(SeekableStream seekablestream, ImageDecodeParam imagedecodeparam)
 {
 	JP2ImageDecodeParam param = null;
 	// As with encoding, a null parameter is passed on as null.
 	if (imagedecodeparam != null)
 		param = (JP2ImageDecodeParam)imagedecodeparam;
  return new JP2ImageDecoder(seekablestream, param);
 }

 public int getNumHeaderBytes()
 {
  return 12;
 }

 // Matches either the JP2 signature box or a raw J2K codestream (SOC + SIZ markers)
 public boolean isFormatRecognized(byte header[])
 {
  // This relies on the caller passing at least the 12 bytes asked for by getNumHeaderBytes.
  // Because && binds tighter than ||, either the whole 12-byte pattern or the 4-byte pattern on
  // its own is enough to match.
  return header[0] == 0 && header[1] == 0 && header[2] == 0 && header[3] == 12 && header[4] == 106 && header[5] == 80 && header[6] == 32 && header[7] == 32 && header[8] == 13 && header[9] == 10 && header[10] == -121 && header[11] == 10 || header[0] == -1 && header[1] == 79 && header[2] == -1 && header[3] == 81;
 }
}
