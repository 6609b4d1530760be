package com.dratania.ebct.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;

public class Gzip {

	private static Logger logger = Logger.getLogger(Gzip.class);

	/**
	 * Returns the UTF-8 bytes gzipped and then Base64-encoded, or null if any step throws.
	 */
	public static String gzipEncode(String src) {
		String gzip = null;
		try {
			byte[] srcBytes = src.getBytes(Constant.MQ_MSG_CHARSET_NAME);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The buffer size is the input length, and at least 1, which GZIPOutputStream requires.
			BufferedOutputStream bos = new BufferedOutputStream(new GZIPOutputStream(baos, Math.max(srcBytes.length, 1)));
			bos.write(srcBytes);
			// close writes the gzip trailer, so the buffer may only be read after it.
			bos.close();
			gzip = new String(Base64.encode(baos.toByteArray()));
		} catch (Exception e) {
			logger.error(e, e);
		}
		return gzip;
	}

	public static String gzipDecode(String gzip) {
		String res;
		// Base64 decoding runs outside the try, so anything it throws reaches the caller, as does
		// data that is not gzip or is cut short.
		ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(gzip));
		try {
			BufferedInputStream bis = new BufferedInputStream(new GZIPInputStream(bais));
			byte[] buf = new byte[1024];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int len = -1;
			while ((len = bis.read(buf)) > 0) {
				baos.write(buf, 0, len);
			}
			bis.close();
			res = baos.toString(Constant.MQ_MSG_CHARSET_NAME);
		} catch (IOException e) {
			logger.error(e, e);
			throw new IllegalArgumentException(e);
		}
		return res;
	}
}
