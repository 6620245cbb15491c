/* Stand-in for the JAI codec library (com.sun.media.jai.codec), which no registry serves: only what this project calls. */
package com.sun.media.jai.codec;

import java.io.IOException;
import java.io.InputStream;

/** An input stream that can move to any byte position. */
public abstract class SeekableStream extends InputStream {
	public abstract void seek(long pos) throws IOException;

	public abstract long getFilePointer() throws IOException;
}
