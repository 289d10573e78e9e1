package com.belvario.asn1bean.ber.types;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface BerType {

	/**
	 * Returns the number of bytes written to the stream.
	 */
	int encode(OutputStream os) throws IOException;

	/**
	 * Returns the number of bytes consumed from the stream.
	 */
	int decode(InputStream is) throws IOException;
}
