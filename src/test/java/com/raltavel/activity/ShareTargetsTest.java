/*
 * Starts each share target (SMS, clipboard, plain mail, QR code) with the intent that the card
 * screen's share chooser gives it. setUp builds that chooser once per test from a seeded "Work"
 * card through ShareCardTest.shareFromCardsScreen. entryFor gives a target's entry in the chooser,
 * and chosenSendTarget rebuilds the chooser's inner send intent addressed to one activity.
 * asContent swaps the card's file for a content URI, as a contacts app shares it. Each test then
 * checks what the target started, put on the clipboard, toasted or drew; scan decodes the drawn QR
 * bitmap with ZXing.
 */
package com.raltavel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.raltavel.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

/** The share targets, each started with the intent the share's chooser gives it. */
@RunWith(RobolectricTestRunner.class)
public class ShareTargetsTest {

	/** The card as VCardToText writes it. */
	private static final String CARD_TEXT = "Name: Ann Lee\n\nEmail (work): ann@example.com\n\nPhone (mobile): +15550100";
	/**
	 * SMS and mail texts end with this footer; the clipboard text never does, as its assertions
	 * compare CARD_TEXT alone.
	 */
	private static final String FOOTER = "\r\n\r\nShared with the Business Cards app.";

	private Context mContext;
	/**
	 * The chooser's EXTRA_INTENT holds the send intent, and that intent's EXTRA_STREAM is the
	 * card's .vcf file, which sharedFile reads.
	 */
	private Intent mChooser;

	@Before
	public void setUp() throws Exception {
		TestHost.setUp();
		mContext = RuntimeEnvironment.getApplication();
		// The expected texts above are those of this seeded "Work" card.
		mChooser = ShareCardTest.shareFromCardsScreen(TestHost.seedCard(mContext, "Work"));
	}

	@Test
	public void smsHandsTheCardAsTextToTheSmsApp() {
		Activity sms = Robolectric.buildActivity(SmsShareActivity.class,
				ShareCardTest.entryFor(mChooser, SmsShareActivity.class)).setup().get();

		// The SMS target does not send anything itself; it starts an ACTION_SEND of type
		// text/plain and then finishes.
		Intent message = shadowOf(sms).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, message.getAction());
		assertEquals("text/plain", message.getType());
		assertEquals(CARD_TEXT + FOOTER, message.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(sms.isFinishing());
	}

	@Test
	public void smsSendsNothingFromTheAppsOwnDataOrOnADeviceThatCannotPhone() throws Exception {
		// A stream inside the app's private data is refused: nothing is read, nothing is sent.
		File privateCard = new File(mContext.getFilesDir(), "card.vcf");
		// Copying the shared file under getFilesDir gives a stream inside the app's own data with
		// the same card in it.
		Files.copy(new File(sharedFile().getPath()).toPath(), privateCard.toPath());
		Intent intent = new Intent(ShareCardTest.entryFor(mChooser, SmsShareActivity.class))
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(privateCard));
		Activity sms = Robolectric.buildActivity(SmsShareActivity.class, intent).setup().get();
		assertNull(shadowOf(sms).getNextStartedActivity());
		// The refusal shows the sms_fail toast and starts nothing.
		assertEquals(mContext.getString(R.string.sms_fail), ShadowToast.getTextOfLatestToast());

		TelephonyManager telephony = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		// PHONE_TYPE_NONE makes the device one that cannot phone; this message is compared as
		// literal text, not read from a resource.
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		sms = Robolectric.buildActivity(SmsShareActivity.class,
				ShareCardTest.entryFor(mChooser, SmsShareActivity.class)).setup().get();
		assertNull(shadowOf(sms).getNextStartedActivity());
		assertEquals("Your device is not able to send SMS", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void clipboardGetsTheCardAsText() {
		Activity clipboard = Robolectric.buildActivity(ClipboardShareActivity.class,
				ShareCardTest.entryFor(mChooser, ClipboardShareActivity.class)).setup().get();

		ClipboardManager manager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clipboard holds the card text with no footer; the success toast and finishing show
		// the activity is done.
		assertEquals(CARD_TEXT, manager.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(mContext.getString(R.string.clipboard_success), ShadowToast.getTextOfLatestToast());
		assertTrue(clipboard.isFinishing());
	}

	@Test
	public void theTargetsReadACardSharedAsContentAsContactsAppsShareIt() throws Exception {
		// asContent registers a fresh stream on every call, because a registered stream is used up
		// by the first read.
		Robolectric.buildActivity(ClipboardShareActivity.class,
				asContent(ShareCardTest.entryFor(mChooser, ClipboardShareActivity.class))).setup();
		ClipboardManager manager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(CARD_TEXT, manager.getPrimaryClip().getItemAt(0).getText().toString());

		Activity sms = Robolectric.buildActivity(SmsShareActivity.class,
				asContent(ShareCardTest.entryFor(mChooser, SmsShareActivity.class))).setup().get();
		assertEquals(CARD_TEXT + FOOTER, shadowOf(sms).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		Activity mail = Robolectric.buildActivity(PlainMailShareActivity.class,
				asContent(chosenSendTarget(PlainMailShareActivity.class))).setup().get();
		// Plain mail starts a chooser, and the e-mail intent rides in its EXTRA_INTENT.
		Intent email = shadowOf(mail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(CARD_TEXT + FOOTER, email.getStringExtra(Intent.EXTRA_TEXT));

		Activity qr = Robolectric.buildActivity(QrCodeActivity.class,
				asContent(chosenSendTarget(QrCodeActivity.class))).setup().get();
		// Only the start is compared; in the QR text, TEL;CELL follows VERSION directly.
		assertTrue(scan(qr).startsWith("BEGIN:VCARD\r\nVERSION:2.1\r\nTEL;CELL:+15550100\r\n"));
	}

	@Test
	public void plainMailOpensAMailChooserWithTheCardAsText() {
		Activity mail = Robolectric.buildActivity(PlainMailShareActivity.class,
				chosenSendTarget(PlainMailShareActivity.class)).setup().get();

		Intent chooser = shadowOf(mail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		// The mailto URI has an empty address and the subject is empty, so the mail app asks the
		// user for both.
		assertEquals(Uri.fromParts("mailto", "", null), email.getData());
		assertEquals("", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(CARD_TEXT + FOOTER, email.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(mail.isFinishing());
	}

	@Test
	public void plainMailAndClipboardTakeNothingFromTheAppsOwnData() throws Exception {
		File privateCard = new File(mContext.getFilesDir(), "card.vcf");
		Files.copy(new File(sharedFile().getPath()).toPath(), privateCard.toPath());
		Intent intent = chosenSendTarget(PlainMailShareActivity.class).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(privateCard));
		Activity mail = Robolectric.buildActivity(PlainMailShareActivity.class, intent).setup().get();
		// Plain mail refuses the private stream with the same sms_fail toast as SMS and starts
		// nothing.
		assertNull(shadowOf(mail).getNextStartedActivity());
		assertEquals(mContext.getString(R.string.sms_fail), ShadowToast.getTextOfLatestToast());

		Robolectric.buildActivity(ClipboardShareActivity.class, new Intent(ShareCardTest.entryFor(mChooser,
				ClipboardShareActivity.class)).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(privateCard))).setup();
		// The clipboard stays empty and the clipboard_fail toast shows.
		assertNull(((ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip());
		assertEquals(mContext.getString(R.string.clipboard_fail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void qrCodeShowsTheVCardWithoutItsPhoto() throws Exception {
		Activity qr = Robolectric.buildActivity(QrCodeActivity.class, chosenSendTarget(QrCodeActivity.class))
				.setup().get();
		// Unlike the other targets, the QR activity stays open to show the code.
		assertFalse(qr.isFinishing());

		String vCard = new String(Files.readAllBytes(new File(sharedFile().getPath()).toPath()), "US-ASCII");
		// The saved file must contain a photo line, so the comparison below really shows that line
		// removed.
		assertTrue(vCard.contains("\r\nPHOTO;ENCODING=BASE64;TYPE=JPEG:"));
		// The regex drops the PHOTO line up to its first CR plus its CRLF, so the code holds the
		// vCard with everything else unchanged.
		assertEquals(vCard.replaceAll("PHOTO;ENCODING=BASE64;TYPE=JPEG:[^\r]*\r\n", ""), scan(qr));
	}

	@Test
	public void qrCodeLeavesOutAPhotoFoldedOverSeveralLines() throws Exception {
		File folded = new File(new File(sharedFile().getPath()).getParentFile(), "folded.vcf");
		// The photo's base64 goes on in two lines that start with spaces, followed by an empty
		// line.
		Files.write(folded.toPath(), ("BEGIN:VCARD\r\nVERSION:2.1\r\nFN:Ann Lee\r\n"
				+ "PHOTO;ENCODING=BASE64;TYPE=JPEG:/9j/4AAQSkZJRgABAQEASABIAAD\r\n  /2wBDAAgGBgcGBQgHBwcJCQgKDBQNDAsL\r\n"
				+ "  DBkSEw8UHRofHh0aHBwgJC4nICIsIxwc\r\n\r\nTEL;CELL:+15550100\r\nEND:VCARD\r\n").getBytes("US-ASCII"));
		Intent intent = chosenSendTarget(QrCodeActivity.class).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(folded));
		Activity qr = Robolectric.buildActivity(QrCodeActivity.class, intent).setup().get();

		// The folded lines go with the photo line, while the empty line after them stays in the
		// code's text.
		assertEquals("BEGIN:VCARD\r\nVERSION:2.1\r\nFN:Ann Lee\r\n\r\nTEL;CELL:+15550100\r\nEND:VCARD\r\n", scan(qr));
	}

	/** The text of the QR code that the activity shows, as a reader scans it. */
	private static String scan(Activity qr) throws Exception {
		// Reads the bitmap the activity set on R.id.QrCode; the casts fail if that view shows
		// anything other than a bitmap.
		Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.QrCode)).getDrawable()).getBitmap();
		int[] pixels = new int[code.getWidth() * code.getHeight()];
		// The ARGB pixels are copied row by row, with the bitmap's width as the stride.
		code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
		// ZXing turns the pixels into luminance, binarizes them and decodes; decode throws if no
		// QR code is found.
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText();
	}

	/** The chooser's target as the system's chooser starts it when the user picks this activity. */
	private Intent chosenSendTarget(Class<?> activity) {
		Intent target = mChooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The copy keeps the send intent's action, type and extras; setClass only addresses it to
		// the chosen activity.
		return new Intent(target).setClass(mContext, activity);
	}

	/** The intent with the card's vCard as a contacts app shares it: a content stream. */
	private Intent asContent(Intent intent) throws Exception {
		// No provider serves this authority; only the shadow content resolver answers it, with the
		// stream registered below.
		Uri contact = Uri.parse("content://org.example.contacts/as_vcard/1");
		shadowOf(mContext.getContentResolver()).registerInputStream(contact, new FileInputStream(sharedFile().getPath()));
		return new Intent(intent).putExtra(Intent.EXTRA_STREAM, contact);
	}

	private Uri sharedFile() {
		// The card file's URI is read from the inner send intent, not from the chooser itself.
		return ((Intent) mChooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
	}
}
