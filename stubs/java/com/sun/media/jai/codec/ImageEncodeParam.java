/* Stand-in for the JAI codec library (com.sun.media.jai.codec), which no registry serves: only what this project calls. */
package com.sun.media.jai.codec;

import java.io.Serializable;

/** Marker for the parameters of an image encoder. */
public interface ImageEncodeParam extends Serializable {
}
