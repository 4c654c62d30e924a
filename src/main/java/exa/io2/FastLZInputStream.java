/*
 * Exposes FastLZ-decompressed data read from an InputStream as an InputStream.
 */
package exa.io2;

import java.io.InputStream;

public class FastLZInputStream extends ByteReaderInputStream{

	public FastLZInputStream(InputStream is) {
		super(new FastLZReader(ByteReader.fromStream(is)));
	}

}
