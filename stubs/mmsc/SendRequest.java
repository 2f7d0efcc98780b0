/*
 * Part of the MMS centre stand-in (see MmsCenter): one m-send-req as the stand-in received and
 * decoded it, with the HTTP request target it came to. Octet-valued fields hold the encoded octet
 * (e.g. priority 0x80 = low), or -1 when the field was absent.
 */

package mmsc;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * PduReader and MmsCenter fill the package-private fields in place, and callers read them only
 * through the getters. getTo, getParts and Part.getParameters return the live collections, while
 * getFieldOrder returns a read-only view.
 */
public class SendRequest {

	/** One body part of a multipart message. */
	public static class Part {
		String contentType;
		final Map<String, String> parameters = new LinkedHashMap<String, String>();
		String contentId;
		String contentLocation;
		byte[] data;

		public String getContentType() { return contentType; }
		/** Content-type parameters by name (charset as its name, e.g. "utf-8"). */
		public Map<String, String> getParameters() { return parameters; }
		public String getContentId() { return contentId; }
		public String getContentLocation() { return contentLocation; }
		public byte[] getData() { return data; }

		/** The data decoded with the part's charset parameter (us-ascii when absent). */
		public String getText() {
			String cs = parameters.get("charset");
			return new String(data, Charset.forName(cs == null ? "US-ASCII" : cs));
		}
	}

	// HTTP request
	String requestTarget;

	// PDU headers
	final List<Integer> fieldOrder = new ArrayList<Integer>();
	int messageType = -1;
	String transactionId;
	int version = -1;
	String messageId;
	long date = -1;
	String from;
	final List<String> to = new ArrayList<String>();
	String subject;
	int messageClass = -1;
	int priority = -1;
	int senderVisibility = -1;
	int deliveryReport = -1;
	int readReply = -1;
	int contentClass = -1;
	String contentType;

	// Body
	final List<Part> parts = new ArrayList<Part>();

	/** The request line's target: an absolute URI when the post came as a proxy request. */
	public String getRequestTarget() { return requestTarget; }
	public boolean isProxyRequest() { return requestTarget != null && requestTarget.toLowerCase().startsWith("http://"); }

	/** The header field codes (without the high bit, e.g. 0x0C message type) in PDU order. */
	public List<Integer> getFieldOrder() { return Collections.unmodifiableList(fieldOrder); }
	public int getMessageType() { return messageType; }
	public String getTransactionId() { return transactionId; }
	/** The version's short-integer value: major in the high nibble, minor in the low (0x13 = 1.3). */
	public int getVersion() { return version; }
	public String getMessageId() { return messageId; }
	/** Seconds since 1970, or -1. */
	public long getDate() { return date; }
	/** The From address, or null when absent or sent as the insert-address token. */
	public String getFrom() { return from; }
	public List<String> getTo() { return to; }
	public String getSubject() { return subject; }
	public int getMessageClass() { return messageClass; }
	public int getPriority() { return priority; }
	public int getSenderVisibility() { return senderVisibility; }
	public int getDeliveryReport() { return deliveryReport; }
	public int getReadReply() { return readReply; }
	public int getContentClass() { return contentClass; }
	public String getContentType() { return contentType; }
	public List<Part> getParts() { return parts; }
}
