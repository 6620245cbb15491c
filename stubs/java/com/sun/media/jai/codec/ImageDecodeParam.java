/* Stand-in for the JAI codec library (com.sun.media.jai.codec), which no registry serves: only what this project calls. */
package com.sun.media.jai.codec;

/** Marker for the parameters of an image decoder. */
public interface ImageDecodeParam {
}
