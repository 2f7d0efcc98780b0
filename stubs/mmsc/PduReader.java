/*
 * Part of the MMS centre stand-in (see MmsCenter): decodes an m-send-req PDU as the OMA MMS
 * encapsulation and the WAP WSP encoding define it, independently of the app's encoder, so the
 * stand-in checks what the app wrote. Strict where the rules are: X-Mms-Message-Type
 * (m-send-req), X-Mms-Transaction-ID and X-Mms-MMS-Version must come first in that order, a
 * Content-Type must end the headers and be multipart, each multipart entry must fill exactly its
 * stated lengths and the body must end with the last one. Anything else wrong throws
 * IllegalArgumentException.
 */

package mmsc;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads with one cursor, pos, that every helper moves forward. Most reads go through peek, so
 * running past the end throws IllegalArgumentException. MmsCenter catches any RuntimeException and
 * answers 400. Compared with what WSP and MMS allow, some inputs are refused outright and some
 * header values are read and then dropped.
 */
public class PduReader {

	private static final Map<Integer, String> MEDIA = new HashMap<Integer, String>();
	private static final Map<Integer, String> CHARSETS = new HashMap<Integer, String>();
	static {
		Object[] media = {
			0x00, "*/*", 0x01, "text/*", 0x02, "text/html", 0x03, "text/plain",
			0x06, "text/x-vCalendar", 0x07, "text/x-vCard", 0x08, "text/vnd.wap.wml",
			0x0C, "multipart/mixed", 0x0F, "multipart/alternative", 0x10, "application/*",
			0x1C, "image/*", 0x1D, "image/gif", 0x1E, "image/jpeg", 0x1F, "image/tiff",
			0x20, "image/png", 0x21, "image/vnd.wap.wbmp",
			0x22, "application/vnd.wap.multipart.*", 0x23, "application/vnd.wap.multipart.mixed",
			0x26, "application/vnd.wap.multipart.alternative", 0x27, "application/xml",
			0x28, "text/xml", 0x33, "application/vnd.wap.multipart.related"
		};
		for (int i = 0; i < media.length; i += 2) {
			MEDIA.put((Integer) media[i], (String) media[i + 1]);
		}
		CHARSETS.put(3, "us-ascii");
		CHARSETS.put(4, "iso-8859-1");
		CHARSETS.put(106, "utf-8");
		CHARSETS.put(1000, "utf-16be"); // iso-10646-ucs-2
		CHARSETS.put(1015, "utf-16");
	}

	private final byte[] b;
	private int pos;

	private PduReader(byte[] pdu) {
		b = pdu;
	}

	/** Decodes the PDU into a new SendRequest (HTTP fields left unset). */
	public static SendRequest readSendRequest(byte[] pdu) {
		SendRequest r = new SendRequest();
		new PduReader(pdu).read(r);
		return r;
	}

	private void read(SendRequest r) {
		while (r.contentType == null) {
			if (pos >= b.length) {
				throw new IllegalArgumentException("headers end without Content-Type");
			}
			int f = u8();
			if (f < 0x80) {
				// Application-header = Token-text Application-specific-value
				pos--;
				textString();
				textString();
				continue;
			}
			int field = f & 0x7F;
			int index = r.fieldOrder.size();
			r.fieldOrder.add(field);
			int required = index == 0 ? 0x0C : index == 1 ? 0x18 : index == 2 ? 0x0D : field;
			if (field != required) {
				throw new IllegalArgumentException(String.format(
						"header %d is field 0x%02X, expected 0x%02X", index, field, required));
			}
			switch (field) {
			case 0x0C:
				r.messageType = u8();
				if (r.messageType != 0x80) {
					throw new IllegalArgumentException(String.format("message type 0x%02X is not m-send-req", r.messageType));
				}
				break;
			case 0x18: r.transactionId = textString(); break;
			case 0x0D: r.version = shortInteger(); break;
			case 0x0B: r.messageId = textString(); break;
			case 0x05: r.date = longInteger(); break;
			case 0x09: {
				int end = valueLength();
				end += pos;
				int token = u8();
				if (token == 0x80) {
					r.from = encodedString();
				} else if (token != 0x81) { // 0x81: the insert-address token
					throw new IllegalArgumentException("bad From token " + token);
				}
				expectAt(end, "From");
				break;
			}
			case 0x17: r.to.add(encodedString()); break;
			case 0x16: r.subject = encodedString(); break;
			case 0x0A:
				if (peek() >= 0x80) {
					r.messageClass = u8();
				} else {
					// A class given as text is dropped, so getMessageClass stays -1 for it.
					textString(); // a class given as text
				}
				break;
			case 0x0F: r.priority = u8(); break;
			case 0x14: r.senderVisibility = u8(); break;
			case 0x06: r.deliveryReport = u8(); break;
			case 0x10: r.readReply = u8(); break;
			case 0x3A: r.contentClass = u8(); break;
			case 0x04: r.contentType = contentType(new HashMap<String, String>()); break;
			default: skipValue(); break;
			}
		}
		String type = r.contentType.toLowerCase();
		if (!type.startsWith("application/vnd.wap.multipart.") && !type.startsWith("multipart/")) {
			throw new IllegalArgumentException("content type " + r.contentType + " is not multipart");
		}
		long count = uintvar();
		for (long i = 0; i < count; i++) {
			r.parts.add(part());
		}
		if (pos != b.length) {
			throw new IllegalArgumentException((b.length - pos) + " octets after the last part");
		}
	}

	private SendRequest.Part part() {
		SendRequest.Part p = new SendRequest.Part();
		int headersLength = (int) uintvar();
		int dataLength = (int) uintvar();
		int headersEnd = pos + headersLength;
		p.contentType = contentType(p.parameters);
		while (pos < headersEnd) {
			int f = u8();
			if (f >= 0x80) {
				switch (f & 0x7F) {
				case 0x0E: p.contentLocation = textString(); break;
				case 0x40: p.contentId = textString(); break;
				default: skipValue(); break;
				}
			} else {
				pos--;
				String name = textString();
				String value = textString();
				if (name.equalsIgnoreCase("Content-ID")) {
					p.contentId = value;
				} else if (name.equalsIgnoreCase("Content-Location")) {
					p.contentLocation = value;
				}
			}
		}
		expectAt(headersEnd, "part headers");
		if (pos + dataLength > b.length) {
			throw new IllegalArgumentException("part data runs past the end");
		}
		p.data = new byte[dataLength];
		System.arraycopy(b, pos, p.data, 0, dataLength);
		pos += dataLength;
		return p;
	}

	/** Content-type-value = Constrained-media | Value-length Media-type *(Parameter). */
	private String contentType(Map<String, String> params) {
		int first = peek();
		if (first >= 0x80) {
			return media(u8() & 0x7F);
		}
		if (first >= 0x20) {
			return textString();
		}
		int end = valueLength();
		end += pos;
		String type = peek() >= 0x80 || peek() <= 0x1E ? media((int) integerValue()) : textString();
		while (pos < end) {
			int p = peek();
			if (p >= 0x80 || p <= 0x1E) {
				int token = (int) integerValue();
				switch (token) {
				case 0x01: {
					int mib = (int) integerValue(); // Any-charset (0x80) reads as 0
					String cs = CHARSETS.get(mib);
					params.put("charset", cs != null ? cs : "mib-" + mib);
					break;
				}
				case 0x05: case 0x17: params.put("name", textString()); break;
				case 0x06: case 0x18: params.put("filename", textString()); break;
				case 0x0A: case 0x19: params.put("start", textString()); break;
				case 0x09:
					params.put("type", peek() >= 0x80 ? media(u8() & 0x7F) : textString());
					break;
				default:
					params.put("param-" + token, String.valueOf(genericValue()));
					break;
				}
			} else {
				String name = textString();
				int v = peek();
				params.put(name, v >= 0x80 || v <= 0x1E ? String.valueOf(integerValue()) : textString());
			}
		}
		expectAt(end, "content type");
		return type;
	}

	private String media(int code) {
		String m = MEDIA.get(code);
		// A well-known media code missing from MEDIA throws here, though WSP assigns codes beyond
		// this table.
		if (m == null) {
			throw new IllegalArgumentException(String.format("unknown well-known media 0x%02X", code));
		}
		return m;
	}

	/** Encoded-string-value = Text-string | Value-length Char-set Text-string. */
	private String encodedString() {
		if (peek() > 0x1F) {
			return textString();
		}
		int end = valueLength();
		end += pos;
		int mib = (int) integerValue();
		String cs = CHARSETS.get(mib);
		// Only the five MIBenums in CHARSETS decode; any other charset that WSP would carry is
		// refused.
		if (cs == null) {
			throw new IllegalArgumentException("unknown charset " + mib);
		}
		if (peek() == 0x7F) {
			pos++;
		}
		int start = pos;
		while (b[pos] != 0) {
			pos++;
		}
		String s = new String(b, start, pos - start, Charset.forName(cs));
		pos++;
		expectAt(end, "encoded string");
		return s;
	}

	/** Text-string = [Quote] *TEXT End-of-string; a Quoted-string (leading '"') loses its quote too. */
	private String textString() {
		if (peek() == 0x7F || peek() == 0x22) {
			pos++;
		}
		int start = pos;
		while (u8() != 0) {
		}
		return new String(b, start, pos - 1 - start, Charset.forName("ISO-8859-1"));
	}

	/** Short-integer: an octet with the high bit set carries 0-127. */
	private int shortInteger() {
		int v = u8();
		if (v < 0x80) {
			throw new IllegalArgumentException("not a short integer: " + v);
		}
		return v & 0x7F;
	}

	/** Long-integer = Short-length (1-30) Multi-octet-integer. */
	private long longInteger() {
		int n = u8();
		// WSP allows a Short-length up to 30, but lengths 9 to 30 are refused here because the
		// value must fit in a long.
		if (n < 1 || n > 8) {
			throw new IllegalArgumentException("bad long integer length " + n);
		}
		long v = 0;
		for (int i = 0; i < n; i++) {
			v = (v << 8) | u8();
		}
		return v;
	}

	/** Integer-value = Short-integer | Long-integer. */
	private long integerValue() {
		return peek() >= 0x80 ? shortInteger() : longInteger();
	}

	/** Value-length = Short-length | Length-quote (31) Uintvar. */
	private int valueLength() {
		int v = u8();
		if (v <= 30) {
			return v;
		}
		if (v == 31) {
			return (int) uintvar();
		}
		throw new IllegalArgumentException("not a value length: " + v);
	}

	private long uintvar() {
		long v = 0;
		for (int i = 0; i < 5; i++) {
			int o = u8();
			v = (v << 7) | (o & 0x7F);
			if ((o & 0x80) == 0) {
				return v;
			}
		}
		throw new IllegalArgumentException("uintvar longer than 5 octets");
	}

	/** A value of unknown meaning, told apart by its first octet as WSP lays out. */
	private Object genericValue() {
		int o = peek();
		if (o >= 0x80) {
			return u8() & 0x7F;
		}
		if (o >= 0x20 || o == 0) {
			return textString();
		}
		int len = valueLength();
		pos += len;
		return "(" + len + " octets)";
	}

	private void skipValue() {
		genericValue();
	}

	private void expectAt(int end, String what) {
		if (pos != end) {
			throw new IllegalArgumentException(what + " ends at " + pos + ", its length says " + end);
		}
	}

	private int peek() {
		if (pos >= b.length) {
			throw new IllegalArgumentException("PDU ends early");
		}
		return b[pos] & 0xFF;
	}

	private int u8() {
		int v = peek();
		pos++;
		return v;
	}
}
