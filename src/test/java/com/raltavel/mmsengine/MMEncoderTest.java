/*
 * Builds an MMMessage for an m-send-req that sets every header the encoder writes and has two
 * parts, then encodes it with MMEncoder. The bytes are read back with mmsc.PduReader to check each
 * header's value, the header order and the parts. The encoder is used in a fixed order:
 * setMessage, then encodeMessage, then getMessage for the bytes.
 */
package com.raltavel.mmsengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import mmsc.PduReader;
import mmsc.SendRequest;

/** What the encoder writes, read back by an independent m-send-req decoder. */
public class MMEncoderTest {

	@Test
	public void writesAnMSendReqWithItsHeadersInOrderAndAMultipartBody() throws Exception {
		MMMessage mm = new MMMessage();
		// Read back as 0x13: the reader gives the version with its top bit cleared.
		mm.setVersion((byte) 0x93);
		mm.setMessageType((byte) 0x80);
		mm.setMessageId("id-1");
		mm.setTransactionId("tr-1");
		// The date is given in milliseconds and read back in whole seconds, 1700000000, so the 123
		// ms are dropped.
		mm.setDate(new Date(1700000000123L));
		mm.setFrom("15550100000/TYPE=PLMN");
		mm.addToAddress("+15550101/TYPE=PLMN");
		mm.addToAddress("+15550199/TYPE=PLMN");
		mm.setDeliveryReport(false);
		// Booleans come back as octets: false as 0x81, true as 0x80.
		mm.setReadReply(true);
		mm.setSenderVisibility((byte) 0x81);
		// The non-ASCII subject must come back unchanged.
		mm.setSubject("Grüße");
		mm.setMessageClass((byte) 0x80);
		mm.setPriority((byte) 0x82);
		mm.setContentClass((byte) 0x86);
		mm.setContentType("application/vnd.wap.multipart.mixed");
		byte[] text = "Hallo, schöne Grüße".getBytes("UTF-8");
		MMContent textPart = new MMContent();
		// The whole array is the part's data: offset 0, length text.length.
		textPart.setContent(text, 0, text.length);
		textPart.setType("text/plain");
		textPart.setContentId("<text_0.txt>");
		mm.addContent(textPart);
		// Over 127 octets of data and over 30 octets of part headers: multi-octet lengths.
		byte[] card = new byte[300];
		Arrays.fill(card, (byte) 'v');
		// The long name appears both as a name parameter and as Content-Location, which pushes the
		// part's headers past 30 octets.
		String location = "A_rather_long_card_file_name_for_the_length.vcf";
		MMContent cardPart = new MMContent();
		cardPart.setContent(card, 0, card.length);
		cardPart.setType("text/x-vCard");
		cardPart.setContentLocation(location);
		mm.addContent(cardPart);

		MMEncoder encoder = new MMEncoder();
		encoder.setMessage(mm);
		encoder.encodeMessage();
		SendRequest r = PduReader.readSendRequest(encoder.getMessage());

		// Message type, transaction id and version first, content type last.
		List<Integer> order = r.getFieldOrder();
		assertEquals(Arrays.asList(0x0C, 0x18, 0x0D), order.subList(0, 3));
		assertEquals(0x04, (int) order.get(order.size() - 1));
		assertEquals(0x80, r.getMessageType());
		assertEquals("tr-1", r.getTransactionId());
		assertEquals(0x13, r.getVersion());
		assertEquals("id-1", r.getMessageId());
		assertEquals(1700000000L, r.getDate());
		assertEquals("15550100000/TYPE=PLMN", r.getFrom());
		assertEquals(Arrays.asList("+15550101/TYPE=PLMN", "+15550199/TYPE=PLMN"), r.getTo());
		assertEquals("Grüße", r.getSubject());
		assertEquals(0x81, r.getDeliveryReport());
		assertEquals(0x80, r.getReadReply());
		assertEquals(0x81, r.getSenderVisibility());
		assertEquals(0x80, r.getMessageClass());
		assertEquals(0x82, r.getPriority());
		assertEquals(0x86, r.getContentClass());
		assertEquals("application/vnd.wap.multipart.mixed", r.getContentType());

		// The parts in the order added, each exactly its stated lengths.
		assertEquals(2, r.getParts().size());
		SendRequest.Part p0 = r.getParts().get(0);
		assertEquals("text/plain", p0.getContentType());
		// The text part carries a utf-8 charset parameter, though only its type was set.
		assertEquals("utf-8", p0.getParameters().get("charset"));
		assertEquals("<text_0.txt>", p0.getContentId());
		assertEquals("Hallo, schöne Grüße", p0.getText());
		SendRequest.Part p1 = r.getParts().get(1);
		assertEquals("text/x-vCard", p1.getContentType());
		assertEquals(location, p1.getParameters().get("name"));
		assertEquals(location, p1.getContentLocation());
		// All 300 octets come back exactly, so the multi-octet data length was written and read
		// correctly.
		assertArrayEquals(card, p1.getData());
	}
}
