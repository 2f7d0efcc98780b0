/*
 * Wraps a single commons-codec QuotedPrintableCodec fixed to UTF-8 and hands encode and decode
 * straight to it. Its checked EncoderException and DecoderException reach the caller unchanged.
 */
package com.raltavel.util;

import ezvcard.util.org.apache.commons.codec.DecoderException;
import ezvcard.util.org.apache.commons.codec.EncoderException;

/**
 * UTF-8 quoted-printable, as VCard writes ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8 values and
 * VCardToText reads them back. The work is done by the commons-codec that ez-vcard carries.
 */
public class QuotedPrintableCodec {

	private final ezvcard.util.org.apache.commons.codec.net.QuotedPrintableCodec mCodec =
			new ezvcard.util.org.apache.commons.codec.net.QuotedPrintableCodec("UTF-8");

	public String encode(String s) throws EncoderException {
		return mCodec.encode(s);
	}

	public String decode(String s) throws DecoderException {
		return mCodec.decode(s);
	}
}
