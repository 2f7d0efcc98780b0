/*
 * Checked exception thrown by encodeMessage when a required value or part type is missing, or the
 * content type is not multipart.
 */
package com.raltavel.mmsengine;

/**
 * Checked exception carrying only a message, thrown when a message cannot be encoded as a PDU.
 */
public class MMEncoderException extends Exception {

	private static final long serialVersionUID = 4196843290532778131L;
	
	public MMEncoderException(String errormsg) {
		super(errormsg);
	}
}
