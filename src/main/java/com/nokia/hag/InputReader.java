/*
 * Thread that copies a stream, one byte at a time, into a string buffer until end of stream; an
 * IOException simply ends the copy.
 */
package com.nokia.hag;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

public class InputReader extends Thread {
	private StringWriter writer;
	private InputStream stream;

	public InputReader(InputStream stream) {
		this.stream = stream;
		this.writer = new StringWriter();
	}

	public void run() {
		int chr;
		try {
			while ( (chr = stream.read()) != -1) {
				writer.write(chr);
			}
		} catch (IOException e) {
			
		}
	}

	public String getResult() {
		return writer.toString();
	}
}
