/*
 * Declares a codec that writes the encoded or decoded form of an array slice, or of a string, to
 * an OutputStream.
 */
package com.dalverio.DASignVerify;

import java.io.IOException;
import java.io.OutputStream;

public interface Encoder{

	public int encode(byte[]in, int input_offset, int input_length, OutputStream output_stream) throws IOException;
 	public int decode(byte[]in, int input_offset, int input_length, OutputStream output_stream) throws IOException;
 	public int decode(String in, OutputStream output_stream) throws IOException;

}
