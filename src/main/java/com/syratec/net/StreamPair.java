/*
 * Holds one input stream and one output stream together as public, reassignable fields.
 */
package com.syratec.net;

import java.io.InputStream;
import java.io.OutputStream;

public class StreamPair {

	public InputStream input;
	public OutputStream output;

	public StreamPair(InputStream i, OutputStream o) {
		input = i;
		output = o;
	}

}
