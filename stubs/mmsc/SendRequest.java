package mmsc;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the MMS centre stand-in (see MmsCenter): one m-send-req as the stand-in received and
 * decoded it, with the HTTP request it came in. Octet-valued fields hold the encoded octet
 * (e.g. priority 0x80 = low), or -1 when the field was absent.
 */
public class SendRequest {

	/** One body part of a multipart message. */
	public static class Part {
		String contentType;
		final Map<String, String> parameters = new LinkedHashMap<String, String>();
		String contentId;
		String contentLocation;
		final Map<String, String> otherHeaders = new LinkedHashMap<String, String>();
		byte[] data;

		public String getContentType() { return contentType; }
		/** Content-type parameters by name (charset as its name, e.g. "utf-8"). */
		public Map<String, String> getParameters() { return parameters; }
		public String getContentId() { return contentId; }
		public String getContentLocation() { return contentLocation; }
		/** Part headers given as text (application headers). */
		public Map<String, String> getOtherHeaders() { return otherHeaders; }
		public byte[] getData() { return data; }

		/** The data decoded with the part's charset parameter (us-ascii when absent). */
		public String getText() {
			String cs = parameters.get("charset");
			return new String(data, Charset.forName(cs == null ? "US-ASCII" : cs));
		}
	}

	// HTTP request
	String requestTarget;
	final Map<String, String> httpHeaders = new LinkedHashMap<String, String>();
	byte[] pdu;

	// PDU headers
	final List<Integer> fieldOrder = new ArrayList<Integer>();
	int messageType = -1;
	String transactionId;
	int version = -1;
	String messageId;
	long date = -1;
	String from;
	boolean fromInsertToken;
	final List<String> to = new ArrayList<String>();
	final List<String> cc = new ArrayList<String>();
	final List<String> bcc = new ArrayList<String>();
	String subject;
	int messageClass = -1;
	String messageClassText;
	int priority = -1;
	int senderVisibility = -1;
	int deliveryReport = -1;
	int readReply = -1;
	int contentClass = -1;
	String contentType;
	final Map<String, String> contentTypeParameters = new LinkedHashMap<String, String>();

	// Body
	final List<Part> parts = new ArrayList<Part>();
	byte[] singleBody;

	// Answer
	String assignedMessageId;
	byte[] confirmation;

	/** The request line's target: an absolute URI when the post came as a proxy request. */
	public String getRequestTarget() { return requestTarget; }
	public boolean isProxyRequest() { return requestTarget != null && requestTarget.toLowerCase().startsWith("http://"); }
	/** An HTTP request header, its name matched without regard to case. */
	public String getHttpHeader(String name) {
		for (Map.Entry<String, String> e : httpHeaders.entrySet()) {
			if (e.getKey().equalsIgnoreCase(name)) {
				return e.getValue();
			}
		}
		return null;
	}
	public byte[] getPdu() { return pdu; }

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
	public boolean isFromInsertToken() { return fromInsertToken; }
	public List<String> getTo() { return to; }
	public List<String> getCc() { return cc; }
	public List<String> getBcc() { return bcc; }
	public String getSubject() { return subject; }
	public int getMessageClass() { return messageClass; }
	public String getMessageClassText() { return messageClassText; }
	public int getPriority() { return priority; }
	public int getSenderVisibility() { return senderVisibility; }
	public int getDeliveryReport() { return deliveryReport; }
	public int getReadReply() { return readReply; }
	public int getContentClass() { return contentClass; }
	public String getContentType() { return contentType; }
	public Map<String, String> getContentTypeParameters() { return contentTypeParameters; }
	public List<Part> getParts() { return parts; }
	/** The body of a message whose content type is not multipart. */
	public byte[] getSingleBody() { return singleBody; }

	/** The Message-ID the stand-in assigned and put in its m-send-conf. */
	public String getAssignedMessageId() { return assignedMessageId; }
	/** The m-send-conf PDU sent back. */
	public byte[] getConfirmation() { return confirmation; }
}
