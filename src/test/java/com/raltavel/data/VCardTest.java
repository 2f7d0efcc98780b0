/*
 * Stores My Data fields through DBAdapter, builds a card from all of them but the mobile phone,
 * and checks three readings of it. These are the vCard 2.1 text that VCard.generateVCard writes,
 * the labelled text VCardToText.process makes of it, and the section and field pairs VCardParser
 * reads back from the saved file. A second test saves with no external storage and checks the
 * file's path and bytes. A third parses a received version 4.0 card with no N line and a birthday
 * with no year.
 */
package com.raltavel.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import com.raltavel.TestHost;
import com.raltavel.util.VCardKeys;
import com.raltavel.util.VCardParser;
import com.raltavel.util.VCardToText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The vCard 2.1 text VCard writes for a stored card, and what VCardToText and VCardParser read back. */
@RunWith(RobolectricTestRunner.class)
public class VCardTest {

	@Test
	public void aCardsVCardNamesEachFieldEncodesWhatIsNotPlainAsciiAndReadsBack() throws Exception {
		TestHost.setUp();
		Context context = RuntimeEnvironment.getApplication();
		DBAdapter db = DBAdapter.getDbAdapter(context);
		// The non-ASCII letter makes N and FN quoted-printable UTF-8, written as Zo=C3=AB.
		db.insertVCardProperty(VCardKeys.VC_FIRST_NAME_KEY, "Zo\u00eb", null);
		db.insertVCardProperty(VCardKeys.VC_LAST_NAME_KEY, "Lee", null);
		// The semicolon is written escaped as \; in ORG; the regex needs four backslashes in Java
		// source to match that single backslash.
		db.insertVCardProperty(VCardKeys.VC_ORGANIZATION_KEY, "Acme; Inc", null);
		db.insertVCardProperty(VCardKeys.VC_JOB_TITLE_KEY, "Chair", null);
		db.insertVCardProperty(VCardKeys.VC_HOME_PHONE_KEY, "+1 555", null);
		db.insertVCardProperty(VCardKeys.VC_SKYPE_KEY, "zoe.l", null);
		db.insertVCardProperty(VCardKeys.VC_HOME_ADDRESS_KEY, "Main St 1", null);
		db.insertVCardProperty(VCardKeys.VC_WEBSITE_KEY, "http://example.com", null);
		// Under quoted-printable the newline in the notes becomes =0A.
		db.insertVCardProperty(VCardKeys.VC_NOTES_KEY, "Line one\nLine two", null);
		db.insertVCardProperty(VCardKeys.VC_MOBILE_PHONE_KEY, "+1 777", null);
		long cardId = db.insertProfile("Work", false);
		Cursor rows = db.fetchAllContactData();
		while (rows.moveToNext()) {
			// All but the mobile phone go into the card.
			if (rows.getLong(0) > 0 && !VCardKeys.VC_MOBILE_PHONE_KEY.equals(rows.getString(1))) {
				db.insertPropertyIntoProfile(cardId, rows.getLong(0));
			}
		}
		rows.close();

		String vCard = VCard.generateVCard(db, cardId, null);
		String qp = ";ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:";
		// matches is used because the REV line holds the time of generation, as \d{8}T\d{6}Z; the
		// + of the phone is escaped for the regex, and Skype is written both as X-SKYPE and as
		// X-SKYPE-USERNAME.
		assertTrue(vCard, vCard.matches("BEGIN:VCARD\r\nVERSION:2.1\r\n"
				+ "ORG:Acme\\\\; Inc\r\nTITLE:Chair\r\nTEL;HOME:\\+1 555\r\n"
				+ "X-SKYPE:zoe.l\r\nX-SKYPE-USERNAME:zoe.l\r\nADR;HOME:;;Main St 1;;;;\r\n"
				+ "URL:http://example.com\r\nNOTE" + qp + "Line one=0ALine two\r\n"
				+ "N" + qp + "Lee;Zo=C3=AB;;\r\nFN" + qp + "Zo=C3=AB Lee\r\n"
				+ "REV:\\d{8}T\\d{6}Z\r\nEND:VCARD\r\n"));

		// As text (SMS, clipboard, mail): labelled lines, a blank line between sections, decoded
		// (vCard escapes are shown as written).
		String text = "Name: Zo\u00eb Lee\n\nCompany: Acme\\; Inc\nJob title: Chair\n\nPhone (home): +1 555"
				+ "\n\nAddress (home): Main St 1\n\nSkype: zoe.l\n\nNotes: Line one\nLine two\n\nWebsite: http://example.com";
		// The text decodes quoted-printable back to Zoë, but leaves the vCard escape \; as
		// written.
		assertEquals(text, VCardToText.process(vCard));
		// The same card reads the same every time, whatever was read before.
		String phoneOnly = "BEGIN:VCARD\r\nTEL;CELL:1\r\nFN:A\r\nEND:VCARD\r\n";
		assertEquals("Name: A\n\nPhone (mobile): 1", VCardToText.process(phoneOnly));
		// The second call must give the same text as the first.
		assertEquals("Name: A\n\nPhone (mobile): 1", VCardToText.process(phoneOnly));

		// The saved .vcf read by the app's parser gives the card's fields back under their sections.
		ArrayList<ParcelablePair> parsed = new ArrayList<ParcelablePair>();
		// The file is saved under db.fetchName() with -1 as the third argument, and saveToFile
		// returns the path the parser then reads.
		VCardParser.parseVCardFromFile(context, VCard.saveToFile(vCard, db.fetchName(), -1, context), parsed);
		// Each section comes as an entry with a negative value before its fields; the escaped
		// semicolon in the organisation comes back plain.
		List<String> expected = Arrays.asList("vc_section_name=-16", "vc_01_first_name=Zo\u00eb", "vc_03_last_name=Lee",
				"vc_section_organization=-15", "vc_04_organization=Acme; Inc", "vc_05_job_title=Chair",
				"vc_section_phone=-14", "vc_07_home_phone=+1 555", "vc_section_im=-12", "vc_19_skype=zoe.l",
				"vc_section_address=-11", "vc_25_home_address=Main St 1", "vc_section_website=-9",
				"vc_31_website=http://example.com", "vc_section_notes=-8", "vc_32_notes=Line one\nLine two");
		List<String> actual = new ArrayList<String>();
		for (ParcelablePair pair : parsed) {
			actual.add(pair.first + "=" + pair.second);
		}
		assertEquals(expected, actual);
	}

	@Test
	public void aWidgetsVCardIsSavedWhereItsPathSaysWithoutAMemoryCard() throws Exception {
		TestHost.setUp();
		// With external storage unmounted, the file must go into the app's files directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Context context = RuntimeEnvironment.getApplication();
		String vCard = "BEGIN:VCARD\r\nFN:A\r\nEND:VCARD\r\n";

		File saved = new File(VCard.saveToFile(vCard, "Ann Lee", 3, context));
		// The 3 names a subdirectory of getFilesDir, and the space in "Ann Lee" becomes an
		// underscore in the file name.
		assertEquals(new File(new File(context.getFilesDir(), "3"), "Ann_Lee.vcf"), saved);
		assertEquals(vCard, new String(Files.readAllBytes(saved.toPath()), "US-ASCII"));
	}

	@Test
	public void aReceivedCardWithoutNameOrWithABirthdayWithoutYearGivesItsOtherFields() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File vcf = new File(context.getCacheDir(), "received.vcf");
		Files.write(vcf.toPath(), "BEGIN:VCARD\r\nVERSION:4.0\r\nFN:Jon\r\nTEL;TYPE=cell:555 9\r\nBDAY:--0415\r\nEND:VCARD\r\n"
				.getBytes("UTF-8"));
		ArrayList<ParcelablePair> parsed = new ArrayList<ParcelablePair>();
		VCardParser.parseVCardFromFile(context, vcf.getPath(), parsed);
		// The birthday adds no pair; the second of the two pairs is the cell phone, filed as
		// vc_06_mobile_phone.
		assertEquals(2, parsed.size());
		assertEquals("vc_06_mobile_phone=555 9", parsed.get(1).first + "=" + parsed.get(1).second);
	}
}
