/*
 * Encodes an MMMessage into a byte array. setMessage picks the message and clears any earlier
 * result, encodeMessage checks the required values and writes the PDU, and getMessage returns it.
 * Each header is a field code followed by a value from the static writers. Many values are first
 * built in their own buffer so that their length can be written ahead of them. The writers produce
 * the WSP primitive forms (text strings, encoded strings, long integers, value lengths and
 * uintvars) from UTF-8 bytes.
 */
package com.raltavel.mmsengine;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * Turns an MMMessage into the binary PDU of the OMA MMS encapsulation (an m-send-req for this
 * app), with header values in the WAP WSP binary encoding: X-Mms-Message-Type,
 * X-Mms-Transaction-ID and X-Mms-MMS-Version first, Content-Type (a multipart type) last, then
 * the body in the WSP multipart layout: the part count, then for each part its header length, its
 * data length, its content type with parameters, its headers (Content-ID, Content-Location) and
 * its data. Text parts are declared UTF-8, the platform charset of String.getBytes().
 */
public class MMEncoder {

	// Header field codes, with the high bit set as they are written.
	private static final int FIELD_CONTENT_TYPE = 0x84;
	private static final int FIELD_DATE = 0x85;
	private static final int FIELD_DELIVERY_REPORT = 0x86;
	private static final int FIELD_FROM = 0x89;
	private static final int FIELD_MESSAGE_CLASS = 0x8A;
	private static final int FIELD_MESSAGE_ID = 0x8B;
	private static final int FIELD_MESSAGE_TYPE = 0x8C;
	private static final int FIELD_MMS_VERSION = 0x8D;
	private static final int FIELD_PRIORITY = 0x8F;
	private static final int FIELD_READ_REPLY = 0x90;
	private static final int FIELD_SENDER_VISIBILITY = 0x94;
	private static final int FIELD_SUBJECT = 0x96;
	private static final int FIELD_TO = 0x97;
	private static final int FIELD_TRANSACTION_ID = 0x98;
	private static final int FIELD_CONTENT_CLASS = 0xBA;

	// WSP part header field codes.
	private static final int PART_CONTENT_LOCATION = 0x8E;
	private static final int PART_CONTENT_ID = 0xC0;

	// WSP well-known parameters (as short integers) and values.
	private static final int PARAM_CHARSET = 0x81;
	private static final int PARAM_NAME = 0x85;
	private static final int CHARSET_UTF8 = 106;

	/**
	 * These two values are used for the delivery-report and read-reply fields.
	 */
	private static final int VALUE_YES = 0x80;
	private static final int VALUE_NO = 0x81;
	private static final int ADDRESS_PRESENT_TOKEN = 0x80;
	private static final int INSERT_ADDRESS_TOKEN = 0x81;
	/**
	 * writeTextString puts QUOTE in front of a string whose first UTF-8 byte is 0x80 or more.
	 * LENGTH_QUOTE marks a value length above 30 that follows as a uintvar.
	 */
	private static final int QUOTE = 0x7F;
	private static final int LENGTH_QUOTE = 0x1F;

	// WSP well-known content types; the index is the assigned number.
	private static final String[] WELL_KNOWN_TYPES = {
		"*/*", "text/*", "text/html", "text/plain", "text/x-hdml", "text/x-ttml",
		"text/x-vCalendar", "text/x-vCard", "text/vnd.wap.wml", "text/vnd.wap.wmlscript",
		"text/vnd.wap.wta-event", "multipart/*", "multipart/mixed", "multipart/form-data",
		"multipart/byteranges", "multipart/alternative", "application/*",
		"application/java-vm", "application/x-www-form-urlencoded", "application/x-hdmlc",
		"application/vnd.wap.wmlc", "application/vnd.wap.wmlscriptc",
		"application/vnd.wap.wta-eventc", "application/vnd.wap.uaprof",
		"application/vnd.wap.wtls-ca-certificate", "application/vnd.wap.wtls-user-certificate",
		"application/x-x509-ca-cert", "application/x-x509-user-cert", "image/*", "image/gif",
		"image/jpeg", "image/tiff", "image/png", "image/vnd.wap.wbmp",
		"application/vnd.wap.multipart.*", "application/vnd.wap.multipart.mixed",
		"application/vnd.wap.multipart.form-data", "application/vnd.wap.multipart.byteranges",
		"application/vnd.wap.multipart.alternative", "application/xml", "text/xml",
		"application/vnd.wap.wbxml", "application/x-x968-cross-cert",
		"application/x-x968-ca-cert", "application/x-x968-user-cert", "text/vnd.wap.si",
		"application/vnd.wap.sic", "text/vnd.wap.sl", "application/vnd.wap.slc",
		"text/vnd.wap.co", "application/vnd.wap.coc", "application/vnd.wap.multipart.related"
	};

	private MMMessage mMessage;
	/**
	 * Set only when encodeMessage finishes. Any exception leaves it as it was.
	 */
	private byte[] mEncoded;

	public void setMessage(MMMessage message) {
		mMessage = message;
		mEncoded = null;
	}

	/** The PDU made by the last encodeMessage, or null before it. */
	public byte[] getMessage() {
		return mEncoded;
	}

	public void encodeMessage() throws MMEncoderException {
		MMMessage m = mMessage;
		if (m == null) {
			throw new MMEncoderException("No message to encode");
		}
		if (m.mMessageType == 0) {
			throw new MMEncoderException("Message type not set");
		}
		if (m.mTransactionId == null) {
			throw new MMEncoderException("Transaction ID not set");
		}
		if (m.mVersion == 0) {
			throw new MMEncoderException("MMS version not set");
		}
		if (m.mContentType == null) {
			throw new MMEncoderException("Content type not set");
		}
		// The lowercase copy is used only for the multipart check. The original string is what
		// gets written, and writeContentType matches it without regard to case.
		String type = m.mContentType.toLowerCase(Locale.US);
		if (!type.startsWith("application/vnd.wap.multipart.") && !type.startsWith("multipart/")) {
			throw new MMEncoderException("Not a multipart content type: " + m.mContentType);
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(FIELD_MESSAGE_TYPE);
		out.write(m.mMessageType);
		out.write(FIELD_TRANSACTION_ID);
		writeTextString(out, m.mTransactionId);
		out.write(FIELD_MMS_VERSION);
		// The version is written as a short integer. A value of 0x13 goes out as 0x93, and a value
		// that already has the high bit set is unchanged.
		out.write(m.mVersion | 0x80);

		if (m.mMessageId != null) {
			out.write(FIELD_MESSAGE_ID);
			writeTextString(out, m.mMessageId);
		}
		if (m.mDate != null) {
			out.write(FIELD_DATE);
			// Dates are written as seconds since the epoch. For 1000000 seconds the bytes are 85
			// 03 0F 42 40.
			writeLongInteger(out, m.mDate.getTime() / 1000);
		}

		// From-value = Value-length (Address-present-token Encoded-string-value | Insert-address-token)
		ByteArrayOutputStream from = new ByteArrayOutputStream();
		// With no sender the field becomes 89 01 81: one octet of length, then the insert-address
		// token.
		if (m.mFrom != null) {
			from.write(ADDRESS_PRESENT_TOKEN);
			writeEncodedString(from, m.mFrom);
		} else {
			from.write(INSERT_ADDRESS_TOKEN);
		}
		out.write(FIELD_FROM);
		writeValueLength(out, from.size());
		writeBytes(out, from.toByteArray());

		// Each address becomes its own To field, and an empty list writes none.
		for (String to : m.mTo) {
			out.write(FIELD_TO);
			writeEncodedString(out, to);
		}
		if (m.mSubject != null) {
			out.write(FIELD_SUBJECT);
			writeEncodedString(out, m.mSubject);
		}
		// writeOctetField skips a value of 0, so class, priority, visibility and content class
		// appear only when they are set.
		writeOctetField(out, FIELD_MESSAGE_CLASS, m.mMessageClass);
		writeOctetField(out, FIELD_PRIORITY, m.mPriority);
		writeOctetField(out, FIELD_SENDER_VISIBILITY, m.mSenderVisibility);
		if (m.mDeliveryReport != null) {
			out.write(FIELD_DELIVERY_REPORT);
			out.write(m.mDeliveryReport ? VALUE_YES : VALUE_NO);
		}
		if (m.mReadReply != null) {
			out.write(FIELD_READ_REPLY);
			out.write(m.mReadReply ? VALUE_YES : VALUE_NO);
		}
		writeOctetField(out, FIELD_CONTENT_CLASS, m.mContentClass);

		out.write(FIELD_CONTENT_TYPE);
		// The message type goes without parameters. For example,
		// application/vnd.wap.multipart.related is entry 51 and is written as the single octet
		// 0xB3.
		writeContentType(out, m.mContentType, null, null);

		// The body starts right after the Content-Type value, with the number of parts as a
		// uintvar.
		writeUintvar(out, m.mContents.size());
		for (int i = 0; i < m.mContents.size(); i++) {
			MMContent part = m.mContents.get(i);
			// A part with no type stops encoding. The buffer built so far is dropped and mEncoded
			// is not changed.
			if (part.mType == null) {
				throw new MMEncoderException("Content type of part " + i + " not set");
			}
			ByteArrayOutputStream headers = new ByteArrayOutputStream();
			// Only text/ parts get a charset parameter. The string is only tested for null, and
			// the written charset is always 106.
			String charset = part.mType.toLowerCase(Locale.US).startsWith("text/") ? "utf-8" : null;
			writeContentType(headers, part.mType, charset, part.mContentLocation);
			if (part.mContentId != null) {
				// Content-ID is a Quoted-string: <Octet 34> *TEXT End-of-string
				headers.write(PART_CONTENT_ID);
				headers.write('"');
				writeBytes(headers, utf8(part.mContentId));
				headers.write(0);
			}
			if (part.mContentLocation != null) {
				headers.write(PART_CONTENT_LOCATION);
				writeTextString(headers, part.mContentLocation);
			}
			// The header length covers the content type and the part headers but not the data.
			// Both lengths come before the header bytes.
			writeUintvar(out, headers.size());
			writeUintvar(out, part.mData.length);
			writeBytes(out, headers.toByteArray());
			writeBytes(out, part.mData);
		}

		mEncoded = out.toByteArray();
	}

	private static void writeOctetField(ByteArrayOutputStream out, int field, byte value) {
		if (value != 0) {
			out.write(field);
			out.write(value);
		}
	}

	/**
	 * Content-type-value: a lone well-known type is one short integer, a lone other type a
	 * text string; with parameters it is Value-length Media-type Parameters.
	 */
	private static void writeContentType(ByteArrayOutputStream out, String type, String charset, String name) {
		// The table is searched linearly. A match at index i is written as i | 0x80, and a type
		// string carrying its own parameters matches nothing and is written as text.
		int wellKnown = -1;
		for (int i = 0; i < WELL_KNOWN_TYPES.length; i++) {
			if (WELL_KNOWN_TYPES[i].equalsIgnoreCase(type)) {
				wellKnown = i;
				break;
			}
		}
		ByteArrayOutputStream value = new ByteArrayOutputStream();
		if (wellKnown >= 0) {
			value.write(wellKnown | 0x80);
		} else {
			writeTextString(value, type);
		}
		if (charset == null && name == null) {
			writeBytes(out, value.toByteArray());
			return;
		}
		if (charset != null) {
			value.write(PARAM_CHARSET);
			// Only whether charset is present matters here. Its text is never written, and 106
			// goes out as the short integer 0xEA.
			value.write(CHARSET_UTF8 | 0x80);
		}
		if (name != null) {
			value.write(PARAM_NAME);
			writeTextString(value, name);
		}
		// For text/plain with a charset and no name, value is 83 81 EA, so the output is 03 83 81
		// EA.
		writeValueLength(out, value.size());
		writeBytes(out, value.toByteArray());
	}

	/** Text-string = [Quote] *TEXT End-of-string; the quote precedes a first octet of 128 or more. */
	private static void writeTextString(ByteArrayOutputStream out, String s) {
		// For "abc" the output is 61 62 63 00. For "é" the UTF-8 bytes start with C3, so the
		// output is 7F C3 A9 00.
		byte[] b = utf8(s);
		if (b.length > 0 && (b[0] & 0xFF) >= 0x80) {
			out.write(QUOTE);
		}
		writeBytes(out, b);
		out.write(0);
	}

	/**
	 * Encoded-string-value = Text-string | Value-length Char-set Text-string. Plain ASCII goes
	 * as a text string, anything else with the UTF-8 charset.
	 */
	private static void writeEncodedString(ByteArrayOutputStream out, String s) {
		// The test is on chars, so any char at 0x80 or above sends the string down the charset
		// path.
		boolean ascii = true;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) >= 0x80) {
				ascii = false;
				break;
			}
		}
		if (ascii) {
			writeTextString(out, s);
			return;
		}
		// For "é", value holds EA 7F C3 A9 00, five bytes, so the output is 05 EA 7F C3 A9 00.
		ByteArrayOutputStream value = new ByteArrayOutputStream();
		value.write(CHARSET_UTF8 | 0x80);
		writeTextString(value, s);
		writeValueLength(out, value.size());
		writeBytes(out, value.toByteArray());
	}

	/** Long-integer = Short-length Multi-octet-integer (big-endian, no leading zero octets). */
	private static void writeLongInteger(ByteArrayOutputStream out, long value) {
		// n counts the octets up to the highest non-zero one, with a minimum of one. A value of 0
		// gives 01 00, and 1000000 gives 03 0F 42 40.
		int n = 1;
		while (n < 8 && (value >>> (8 * n)) != 0) {
			n++;
		}
		out.write(n);
		for (int i = n - 1; i >= 0; i--) {
			out.write((int) (value >>> (8 * i)) & 0xFF);
		}
	}

	/** Value-length = Short-length (0-30) | Length-quote Length (uintvar). */
	private static void writeValueLength(ByteArrayOutputStream out, int length) {
		// A length of 30 is the single octet 1E. A length of 31 becomes 1F followed by the uintvar
		// 1F.
		if (length <= 30) {
			out.write(length);
		} else {
			out.write(LENGTH_QUOTE);
			writeUintvar(out, length);
		}
	}

	/** Uintvar: 7 bits an octet, most significant first, the high bit set on all but the last. */
	private static void writeUintvar(ByteArrayOutputStream out, long value) {
		// For 200, n becomes 2 and the bytes are 81 48: 1 with the continuation bit set, then 72.
		// At most five octets are written, which covers 35 bits.
		int n = 1;
		while (n < 5 && (value >>> (7 * n)) != 0) {
			n++;
		}
		for (int i = n - 1; i > 0; i--) {
			out.write((int) ((value >>> (7 * i)) & 0x7F) | 0x80);
		}
		out.write((int) (value & 0x7F));
	}

	private static void writeBytes(ByteArrayOutputStream out, byte[] b) {
		out.write(b, 0, b.length);
	}

	private static byte[] utf8(String s) {
		try {
			// Every Java platform must support UTF-8, so this catch is not expected to run.
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
