package com.syrodex.html;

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
		InputStream is = new URL(url).openConnection().getInputStream();
		return fetch(is, skipBlock);
	}

	public String fetch(InputStream is, int skipBlock) throws Exception {
		try {
			long time = - System.currentTimeMillis();
			StringBuilder builder = new StringBuilder();
			byte[] buff = new byte[bufferSize];
			is.skip(bufferSize * skipBlock);
			for (int n = is.read(buff); n >= 0; n = is.read(buff)) {
				builder.append(new String(buff, 0, n, utf8));
			}
			time += System.currentTimeMillis();
			log("fetch html " + time + "ms");
			return builder.toString();
		} catch (Exception ex) {
			throw ex;
		}
	}
	static void log(Object obj) {
		System.out.println(obj);
	}
}
