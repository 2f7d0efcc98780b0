/*
 * Holds the header values and parts that MMEncoder turns into a PDU. The fields are
 * package-private and the encoder reads them directly. The version, message type, transaction ID
 * and a multipart content type are required, or encodeMessage throws. Byte fields left at 0 and
 * object fields left null are left out of the output.
 */
package com.raltavel.mmsengine;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The header values and parts of one MMS. Byte values are the encoded octets of the OMA MMS
 * encapsulation (for example 0x80 for m-send-req, 0x93 for version 1.3); 0 means not set.
 * MMEncoder reads the fields.
 */
public class MMMessage {

	byte mVersion;
	byte mMessageType;
	String mMessageId;
	String mTransactionId;
	Date mDate;
	String mFrom;
	/**
	 * Starts empty, so a message with no address added writes no To field.
	 */
	List<String> mTo = new ArrayList<String>();
	/**
	 * These are Boolean objects so that null, meaning never set, differs from false. Only a set
	 * value writes its header.
	 */
	Boolean mDeliveryReport;
	Boolean mReadReply;
	byte mSenderVisibility;
	String mSubject;
	byte mMessageClass;
	byte mPriority;
	byte mContentClass;
	/**
	 * This is written as given. Matching against the well-known type table ignores case but needs
	 * the exact type with no parameters.
	 */
	String mContentType;
	/**
	 * Parts are written in list order, each with its own header and data lengths.
	 */
	List<MMContent> mContents = new ArrayList<MMContent>();

	public void setVersion(byte version) {
		mVersion = version;
	}

	public void setMessageType(byte messageType) {
		mMessageType = messageType;
	}

	public void setMessageId(String messageId) {
		mMessageId = messageId;
	}

	public void setTransactionId(String transactionId) {
		mTransactionId = transactionId;
	}

	public void setDate(Date date) {
		mDate = date;
	}

	/** An address such as "+15550100/TYPE=PLMN". */
	public void setFrom(String from) {
		mFrom = from;
	}

	/** Adds one To address; each becomes its own To header field. */
	public void addToAddress(String address) {
		mTo.add(address);
	}

	public void setDeliveryReport(boolean deliveryReport) {
		mDeliveryReport = deliveryReport;
	}

	public void setReadReply(boolean readReply) {
		mReadReply = readReply;
	}

	public void setSenderVisibility(byte senderVisibility) {
		mSenderVisibility = senderVisibility;
	}

	public void setSubject(String subject) {
		mSubject = subject;
	}

	public void setMessageClass(byte messageClass) {
		mMessageClass = messageClass;
	}

	public void setPriority(byte priority) {
		mPriority = priority;
	}

	public void setContentClass(byte contentClass) {
		mContentClass = contentClass;
	}

	public void setContentType(String contentType) {
		mContentType = contentType;
	}

	/** Adds a part; parts are encoded in the order they were added. */
	public void addContent(MMContent content) {
		mContents.add(content);
	}
}
