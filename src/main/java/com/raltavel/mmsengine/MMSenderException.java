/*
 * Checked exception that carries only a plain message string, with no cause or extra fields.
 */
package com.raltavel.mmsengine;

public class MMSenderException extends Exception {

	private static final long serialVersionUID = 830076709558445853L;
	
	public MMSenderException(String errormsg) {
		super(errormsg);
	}
}
