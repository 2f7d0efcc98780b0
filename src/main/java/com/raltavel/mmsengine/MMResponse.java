/*
 * Immutable record of one HTTP reply from the MMS centre, built by MMSender.send once the exchange
 * is complete. The constructor copies the header map into a LinkedHashMap, so arrival order is
 * kept and later changes to the caller's map do not reach this object.
 */
package com.raltavel.mmsengine;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The MMS centre's HTTP answer to a send: status code, reason phrase and response headers.
 */
public class MMResponse {

	private final int mResponseCode;
	private final String mResponseMessage;
	private final Map<String, String> mHeaders;

	MMResponse(int responseCode, String responseMessage, Map<String, String> headers) {
		mResponseCode = responseCode;
		mResponseMessage = responseMessage;
		mHeaders = new LinkedHashMap<String, String>(headers);
	}

	public int getResponseCode() {
		return mResponseCode;
	}

	public String getResponseMessage() {
		return mResponseMessage;
	}

	/** The names of the response headers, in the order they arrived. */
	public Enumeration<String> getHeadersList() {
		return Collections.enumeration(mHeaders.keySet());
	}

	/** The value of a response header, its name matched without regard to case; null if absent. */
	public String getHeaderValue(String name) {
		// A linear scan rather than get(), because the keys keep the server's own case. When two
		// names differ only in case, the first one to arrive wins.
		for (Map.Entry<String, String> e : mHeaders.entrySet()) {
			if (e.getKey().equalsIgnoreCase(name)) {
				return e.getValue();
			}
		}
		return null;
	}
}
