/*
 * Posts a message to an HTTP or HTTPS URL as a single form field and reports whether the peer
 * acknowledged it. doHttpSend trims the text, URL-encodes it as UTF-8 under the key held in
 * HTTP_SEND_PARAM_KEY, and requires status 200. It then reads the body with readFromInputStream,
 * decodes it as GBK, and returns true only if the body contains HTTP_SEND_RESP_MSG_SUCC. Every
 * failure is logged at debug level and gives false.
 */
package com.dratania.ebct.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HttpSender {

	/**
	 * Both keys are public and not final, so changing them alters every later send.
	 */
	public static String HTTP_SEND_PARAM_KEY = "msg";
	public static String HTTP_SEND_RESP_MSG_SUCC = "报文接收成功";
	private static Log logger = LogFactory.getLog(HttpSender.class);

	public static boolean doHttpSend(String httpurl, String in, int connecttimeout, int readtimeout) {
		boolean succ = false;
		PrintWriter out = null;
		InputStream is = null;
		HttpURLConnection httpConn = null;
		try {
			in = in.trim();
			boolean isHttps = false;
			URL url = null;
			url = new URL(httpurl);

			httpConn = (HttpURLConnection) url.openConnection();
			isHttps = httpConn instanceof HttpsURLConnection;
			if (isHttps) {
				dealwithHttps((HttpsURLConnection) httpConn);
			}
			httpConn.setDoOutput(true);
			httpConn.setRequestMethod("POST");
			httpConn.setConnectTimeout(connecttimeout);
			httpConn.setReadTimeout(readtimeout);
			httpConn.connect();
			out = new PrintWriter(httpConn.getOutputStream());
			out.print(HTTP_SEND_PARAM_KEY);
			out.print("=");
			in = URLEncoder.encode(in, "UTF-8");
			out.print(in);
			out.flush();
			int respCode = httpConn.getResponseCode();
			if (respCode != 200) {
				// Any other status, such as 302 or 500, is thrown and becomes false.
				throw new RuntimeException("respond code:" + respCode + ", not 200 !");
			}
			is = httpConn.getInputStream();
			byte[] recv = readFromInputStream(is);
			String recvMsg = new String(recv, "GBK");
			logger.debug("接收发送应答：");
			logger.debug(recvMsg);
			if (recvMsg.indexOf(HTTP_SEND_RESP_MSG_SUCC) > -1) {
				succ = true;
			}
		} catch (Exception e) {
			succ = false;
			logger.debug(e, e);
		} finally {
			if (out != null) {
				out.close();
				out = null;
			}
			if (is != null) {
				try {
					is.close();
					is = null;
				} catch (Exception e) {
					e.printStackTrace();

				}
			}
			if (httpConn != null) {
				httpConn.disconnect();
				httpConn = null;
			}
		}
		return succ;
	}

	/**
	 * 处理 https 请求
	 * 
	 * @param httpsConn 条件是 instanceof HttpsURLConnection
	 */
	private static void dealwithHttps(HttpsURLConnection httpsConn) {
		HostnameVerifier hv = new HostnameVerifier() {
			public boolean verify(String urlHostName, SSLSession session) {
				logger.info("Warning: URL Host:" + urlHostName + ", Peer Host:" + session.getPeerHost());
				// Hostname checking itself is left to the default verifier; this wrapper only adds
				// the log line.
				return HttpsURLConnection.getDefaultHostnameVerifier().verify(urlHostName, session);
			}
		};
		httpsConn.setHostnameVerifier(hv);
	}

	/**
	 * 从 InputStream 中读取字节写入 ByteArrayOutputStream
	 * 
	 * @param is
	 */
	private static byte[] readFromInputStream(InputStream is) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] tmp = new byte[1024];
		try {
			for (int i; (i = is.read(tmp)) != -1;) {
				baos.write(tmp, 0, i);
			}
		} catch (Throwable th) {
			logger.error("", th);
		}
		return baos.toByteArray();
	}
}
