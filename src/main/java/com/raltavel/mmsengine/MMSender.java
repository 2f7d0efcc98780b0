/*
 * Sends one MMS PDU per call. send checks the configured centre URL and opens an
 * HttpURLConnection, through an HTTP proxy when asked. It sets the content type and then the
 * headers collected by addHeader, streams the PDU at a fixed length, and packs the status, reason
 * and first header values into an MMResponse. The URL and headers are instance state reused by
 * every call, so setMMSCURL must come before send. Every checked or runtime failure is rethrown as
 * MMSenderException, and the connection is always disconnected in the finally block.
 */
package com.raltavel.mmsengine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Posts an encoded MMS PDU to the MMS centre over HTTP, directly or through the operator's
 * HTTP proxy.
 */
public class MMSender {

	private String mMMSCURL;
	private final Map<String, String> mHeaders = new LinkedHashMap<String, String>();

	public void setMMSCURL(String url) {
		mMMSCURL = url;
	}

	public String getMMSCURL() {
		return mMMSCURL;
	}

	/** Adds a request header; a later value for the same name replaces the earlier one. */
	public void addHeader(String name, String value) {
		mHeaders.put(name, value);
	}

	/**
	 * POSTs the PDU to the MMS centre URL, through the HTTP proxy proxyHost:proxyPort when
	 * useProxy is set. Any failure (bad URL or proxy, I/O) comes as an MMSenderException; an HTTP
	 * error status is not a failure but the response.
	 */
	public MMResponse send(byte[] pdu, boolean useProxy, String proxyHost, int proxyPort) throws MMSenderException {
		if (mMMSCURL == null || mMMSCURL.length() == 0) {
			throw new MMSenderException("MMSC URL not set");
		}
		HttpURLConnection conn = null;
		try {
			URL url = new URL(mMMSCURL);
			if (useProxy) {
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
				conn = (HttpURLConnection) url.openConnection(proxy);
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			// This is set before the caller's headers, so addHeader("Content-Type", ...) overrides
			// it.
			conn.setRequestProperty("Content-Type", "application/vnd.wap.mms-message");
			for (Map.Entry<String, String> h : mHeaders.entrySet()) {
				conn.setRequestProperty(h.getKey(), h.getValue());
			}
			// Fixed-length streaming sends Content-Length up front instead of buffering the body.
			// Writing more or fewer than pdu.length bytes makes the stream throw an IOException. A
			// null pdu throws NullPointerException here, which the RuntimeException branch wraps.
			conn.setFixedLengthStreamingMode(pdu.length);

			OutputStream os = conn.getOutputStream();
			os.write(pdu);
			os.close();

			int code = conn.getResponseCode();
			String message = conn.getResponseMessage();
			Map<String, String> headers = new LinkedHashMap<String, String>();
			for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet()) {
				// The status line comes under a null name.
				if (h.getKey() != null && !h.getValue().isEmpty()) {
					// Only the first value of a repeated header is kept.
					headers.put(h.getKey(), h.getValue().get(0));
				}
			}

			// Read the body (the m-send-conf) to its end so the exchange completes.
			InputStream is = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (is != null) {
				byte[] buf = new byte[1024];
				while (is.read(buf) != -1) {
				}
				is.close();
			}
			return new MMResponse(code, message, headers);
		} catch (IOException e) {
			throw new MMSenderException("Sending to " + mMMSCURL + " failed: " + e);
		} catch (RuntimeException e) {
			// A bad proxy host or port, or a URL of another scheme (ClassCastException).
			throw new MMSenderException("Sending to " + mMMSCURL + " failed: " + e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
