/*
 * Reads a whole HTTP response or stream into memory and decodes it as UTF-8 text, logging the
 * elapsed time to standard output. The URL form opens the connection, hands the stream to the
 * stream form and closes it when done.
 */
package com.syrodex.html;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;

public class Fetcher {
	
	private int bufferSize = 10*1024;
	private Charset utf8 = Charset.forName("utf-8");
	
	public Fetcher(int bufferSize) {
		this.bufferSize = bufferSize;
	}
	
	public String fetch(String url, int skipBlock) throws Exception {
		try (InputStream is = new URL(url).openConnection().getInputStream()) {
			return fetch(is, skipBlock);
		}
	}

	public String fetch(InputStream is, int skipBlock) throws Exception {
		// Starting negative means adding the end time leaves the elapsed milliseconds.
		long time = - System.currentTimeMillis();
		// the bytes are decoded at the end, so a character across two reads stays whole
		ByteArrayOutputStream builder = new ByteArrayOutputStream();
		byte[] buff = new byte[bufferSize];
		// Skips skipBlock whole buffers first; for example, bufferSize 1024 and skipBlock 3 skip
		// 3072 bytes.
		is.skip(bufferSize * skipBlock);
		for (int n = is.read(buff); n >= 0; n = is.read(buff)) {
			builder.write(buff, 0, n);
		}
		time += System.currentTimeMillis();
		log("fetch html " + time + "ms");
		return builder.toString(utf8.name());
	}
	static void log(Object obj) {
		System.out.println(obj);
	}
}
