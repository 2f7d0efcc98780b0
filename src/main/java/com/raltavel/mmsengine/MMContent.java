/*
 * Holds one message part for MMEncoder. mType is required, and mContentLocation becomes both the
 * type's name parameter and a Content-Location header.
 */
package com.raltavel.mmsengine;

/**
 * One part of a multipart MMS: its data, media type and the part headers Content-ID and
 * Content-Location. MMEncoder reads the fields.
 */
public class MMContent {

	/**
	 * Starts as an empty array, not null, so a part with no content encodes a data length of 0.
	 */
	byte[] mData = new byte[0];
	String mType;
	String mContentId;
	String mContentLocation;

	/** Keeps a copy of len bytes of buf starting at offset. */
	public void setContent(byte[] buf, int offset, int len) {
		mData = new byte[len];
		System.arraycopy(buf, offset, mData, 0, len);
	}

	public void setType(String type) {
		mType = type;
	}

	public void setContentId(String contentId) {
		mContentId = contentId;
	}

	public void setContentLocation(String contentLocation) {
		mContentLocation = contentLocation;
	}
}
