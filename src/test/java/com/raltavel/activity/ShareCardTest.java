/*
 * Robolectric tests that open a seeded card in MainViewActivity, tap its Share menu item and check
 * the ACTION_CHOOSER intent that gets started, covering the target intent, the ordered extra
 * entries and the written .vcf file. They also check the NFC push message the same screen
 * registers. setUp seeds a fresh card for every test, and addVCardApp must run before a share
 * because the chooser is built when Share is tapped. shareFromCardsScreen and entryFor are
 * package-visible and static, so other tests in the package can reuse them.
 */
package com.raltavel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.telephony.TelephonyManager;

import com.raltavel.TestHost;
import com.raltavel.data.VCard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Share a card: the share-cards screen's Share writes the card's .vcf and opens the chooser; NFC beam pushes it. */
@RunWith(RobolectricTestRunner.class)
public class ShareCardTest {

	/** MainViewActivity's menu id of Share. */
	private static final int MENU_SHARE = 40002;

	/**
	 * The two leading newlines belong to the expected text, so the body holds only this line with
	 * nothing before it.
	 */
	static final String SHARED_VIA = "\n\nAnn shared this card with the Business Cards app.";

	private Context mContext;
	private long mCardId;

	@Before
	public void setUp() {
		TestHost.setUp();
		mContext = RuntimeEnvironment.getApplication();
		// The returned id is what openCard later passes as the card extra.
		mCardId = TestHost.seedCard(mContext, "Work");
	}

	@Test
	public void shareOffersTheCardsVCardFileToTheAppsOwnTargets() throws Exception {
		Intent chooser = shareFromCardsScreen(mCardId);

		// The only other taker of a vCard is the app's own import, so the chooser's target is the
		// app's own SEND action, which MMS, QR code and plain mail take; SMS and clipboard are added.
		Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.raltavel.action.SEND", target.getAction());
		List<String> takers = new ArrayList<String>();
		// With flags 0 this lists every activity that resolves the target, and the list comparison
		// below also checks their order.
		for (ResolveInfo info : mContext.getPackageManager().queryIntentActivities(target, 0)) {
			takers.add(info.activityInfo.name);
		}
		assertEquals(names(MmsActivity.class, PlainMailShareActivity.class, QrCodeActivity.class), takers);
		// These are the EXTRA_INITIAL_INTENTS entries, in the order the chooser shows them ahead
		// of the target's takers.
		assertEquals(names(SmsShareActivity.class, ClipboardShareActivity.class), components(chooser));

		Uri stream = target.getParcelableExtra(Intent.EXTRA_STREAM);
		File file = new File(stream.getPath());
		// The file sits in the app's external files dir under vCards and is named from first and
		// last name joined by an underscore.
		assertEquals(new File(mContext.getExternalFilesDir("/vCards"), "Ann_Lee.vcf"), file);
		String vCard = new String(Files.readAllBytes(file.toPath()), "US-ASCII");
		// Only the prefix is compared because the base64 photo data that follows varies.
		assertTrue(vCard, vCard.startsWith("BEGIN:VCARD\r\nVERSION:2.1\r\nTEL;CELL:+15550100\r\n"
				+ "EMAIL;WORK:ann@example.com\r\nN:Lee;Ann;;\r\nFN:Ann Lee\r\nPHOTO;ENCODING=BASE64;TYPE=JPEG:"));
		// "(?s)" lets "." cross the photo's line breaks, so this checks only the tail: a blank
		// line, then a REV stamp shaped like yyyyMMdd'T'HHmmss'Z', then END.
		assertTrue(vCard, vCard.matches("(?s).*\r\n\r\nREV:\\d{8}T\\d{6}Z\r\nEND:VCARD\r\n"));

		// Unpaid, with the custom texts off: no subject, and the body is the "shared via" line.
		assertEquals("", target.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(SHARED_VIA, target.getStringExtra(Intent.EXTRA_TEXT));
		// Index 0 is the SMS entry, as the component list above shows.
		Intent sms = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		assertEquals(stream, sms.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(sms.getBooleanExtra("shared_from_sbc", false));
	}

	@Test
	public void otherAppsLeadTheChooserAfterTheAppsOwnEntriesAndATabletDropsThePhoneOnes() throws Exception {
		// Beam sorts before Mail by label, so Mail becomes the target and Beam is appended after
		// the app's five entries.
		addVCardApp("org.example.mail", "Mail");
		addVCardApp("org.example.beam", "Beam");

		Intent chooser = shareFromCardsScreen(mCardId);
		// The app's own import is never offered; the last of the others by label is the target.
		Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(new ComponentName("org.example.mail", "org.example.mail.Share"), target.getComponent());
		assertEquals(Intent.ACTION_SEND, target.getAction());
		assertEquals(names(MmsActivity.class, PlainMailShareActivity.class, QrCodeActivity.class,
				SmsShareActivity.class, ClipboardShareActivity.class, "org.example.beam.Share"), components(chooser));
		for (Parcelable entry : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
			// Once another app is the target, every entry uses the standard SEND action rather
			// than the app's own action.
			assertEquals(Intent.ACTION_SEND, ((Intent) entry).getAction());
			assertEquals(SHARED_VIA, ((Intent) entry).getStringExtra(Intent.EXTRA_TEXT));
		}

		// A device that can't phone gets neither MMS, QR code, mail nor SMS from the app.
		TelephonyManager telephony = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		// Each share builds a new activity, so the second chooser reflects this phone type; Mail
		// stays the target.
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertEquals(names(ClipboardShareActivity.class, "org.example.beam.Share"),
				components(shareFromCardsScreen(mCardId)));
	}

	@Test
	public void nfcBeamPushesTheCurrentCardsVCardWithoutItsPhoto() throws Exception {
		// Both the hardware flag and the system feature are set so that getDefaultAdapter returns
		// an adapter.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(mContext.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		MainViewActivity activity = openCard(mCardId);

		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
		// This calls the registered push callback directly with a null event and takes the first
		// record.
		NdefRecord record = shadowOf(adapter).getNdefPushMessageCallback().createNdefMessage(null).getRecords()[0];
		assertEquals("text/x-vcard", record.toMimeType());
		String vCard = new String(record.getPayload(), "UTF-8");
		// The whole payload must match, so no PHOTO line may appear and no CRLF may follow
		// END:VCARD; "+" is escaped for the regex.
		assertTrue(vCard, vCard.matches("BEGIN:VCARD\r\nVERSION:2.1\r\nTEL;CELL:\\+15550100\r\n"
				+ "EMAIL;WORK:ann@example.com\r\nN:Lee;Ann;;\r\nFN:Ann Lee\r\nREV:\\d{8}T\\d{6}Z\r\nEND:VCARD"));
	}

	/** Opens the card in the share-cards screen as the home screen does, taps Share: the chooser. */
	static Intent shareFromCardsScreen(long cardId) throws Exception {
		MainViewActivity activity = openCard(cardId);
		// The call returns true only when the menu item was handled.
		assertTrue(TestHost.clickMenuItem(activity, MENU_SHARE));
		Intent chooser = TestHost.nextStarted(activity);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser;
	}

	/** Opens the card in the share-cards screen as the home screen does. */
	private static MainViewActivity openCard(long cardId) {
		Intent open = new Intent(RuntimeEnvironment.getApplication(), MainViewActivity.class)
				.putExtra("profile_id_from_oob_activity", cardId);
		// setup() drives the activity through create, start and resume, so its options menu exists
		// before the click.
		return Robolectric.buildActivity(MainViewActivity.class, open).setup().get();
	}

	/** The chooser's entry for one of the app's activities. */
	static Intent entryFor(Intent chooser, Class<?> activity) {
		for (Parcelable entry : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
			// Only the class name is compared, and every entry is assumed to carry an explicit
			// component.
			if (((Intent) entry).getComponent().getClassName().equals(activity.getName())) {
				return (Intent) entry;
			}
		}
		// An AssertionError fails the calling test.
		throw new AssertionError(activity + " not offered");
	}

	/** Another installed app that takes a shared vCard. */
	private void addVCardApp(String packageName, String label) {
		ShadowPackageManager packageManager = shadowOf(mContext.getPackageManager());
		ComponentName component = new ComponentName(packageName, packageName + ".Share");
		// The label set here is what the chooser ordering sorts by.
		packageManager.addActivityIfNotPresent(component).nonLocalizedLabel = label;
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		// Implicit activity intents match only filters that include CATEGORY_DEFAULT.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			filter.addDataType(VCard.VCARD_MIME_TYPE);
		} catch (IntentFilter.MalformedMimeTypeException e) {
			// The checked exception is wrapped so the helper fails the test instead of declaring
			// it.
			throw new AssertionError(e);
		}
		packageManager.addIntentFilterForActivity(component, filter);
	}

	private static List<String> components(Intent chooser) {
		List<String> names = new ArrayList<String>();
		for (Parcelable entry : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
			// An entry without a component would throw a NullPointerException here.
			names.add(((Intent) entry).getComponent().getClassName());
		}
		return names;
	}

	private static List<String> names(Object... activities) {
		List<String> names = new ArrayList<String>();
		for (Object activity : activities) {
			// Strings let entries from other apps be listed by class name next to the app's own
			// classes.
			names.add(activity instanceof Class ? ((Class<?>) activity).getName() : (String) activity);
		}
		return names;
	}
}
