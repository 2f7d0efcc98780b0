/*
 * Drives the MMS screen end to end under Robolectric. setUp writes a saved card to a .vcf file,
 * and each test opens MmsActivity through the chooser's MMS entry for it. Sends go over HTTP to a
 * local MmsCenter, which is started before each test and stopped after it. PhoneMobileData
 * replaces the connectivity manager, so the MMS network feature is either granted with a later
 * connectivity broadcast or reported as already up. The first test walks the first-start dialogs
 * and the settings screen, picks a recipient from the drop-down and checks what the centre
 * received; the other tests cover an unreachable centre, bolding in suggestions, the unfiltered
 * query and host extraction. The helpers type through an input connection and idle the main
 * looper, so the order of focus, idle and resume steps matters.
 */
package com.raltavel.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.support.v4.app.DialogFragment;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListPopupWindow;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.raltavel.TestHost;
import com.raltavel.data.ContactsAutoCompleteCursorAdapter;
import com.raltavel.data.VCard;
import com.raltavel.fragment.ProfileFragment;
import com.raltavel.util.VCardSendIntentResolver;
import com.raltavel.util.Verify;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import mmsc.MmsCenter;
import mmsc.SendRequest;

/**
 * The shadow config swaps ConnectivityManager for PhoneMobileData in every test of the class, so
 * no test reaches a real network manager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MmsActivityTest.PhoneMobileData.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // windows count as visible, so the drop-down list shows
public class MmsActivityTest {

	/**
	 * The phone's mobile data: startUsingNetworkFeature answers ANSWER; on 1 (APN request started)
	 * the MMS network comes up a moment later (CONNECTIVITY_ACTION for TYPE_MOBILE_MMS); routes
	 * are granted.
	 */
	@Implements(ConnectivityManager.class)
	public static class PhoneMobileData extends ShadowConnectivityManager {
		/**
		 * Static, so it outlives any one shadow instance. A test that sends sets it first: 1 makes
		 * startUsingNetworkFeature post a connected broadcast, and any other value, such as 0 in
		 * the unreachable-centre test, returns without one.
		 */
		static int answer = 1;

		@Implementation
		protected int startUsingNetworkFeature(int networkType, String feature) {
			if (answer == 1) {
				// The network info is connected and of type TYPE_MOBILE_MMS, which is what the
				// broadcast's EXTRA_NETWORK_INFO carries to its receivers.
				NetworkInfo mms = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_MOBILE_MMS, 0, true, NetworkInfo.State.CONNECTED);
				final Intent up = new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
						.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, mms);
				// Posted to the main looper rather than sent here, so the broadcast only arrives
				// after startUsingNetworkFeature has returned 1 and the looper runs again.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						RuntimeEnvironment.getApplication().sendBroadcast(up);
					}
				});
			}
			// The same value is returned whether or not a broadcast was posted.
			return answer;
		}

		@Implementation
		protected boolean requestRouteToHost(int networkType, int hostAddress) {
			// Every route request succeeds, whatever the network type or host address.
			return true;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A fresh centre per test instance; its port is only known after start, so every URL is built
	 * from getPort when it is used.
	 */
	private final MmsCenter centre = new MmsCenter();
	/**
	 * The card file written in setUp: the chooser intent points at it, and the first test compares
	 * its bytes with the received vCard part.
	 */
	private File vcf;

	@Before
	public void setUp() throws Exception {
		TestHost.setUp();
		centre.start();
		// A saved card, its .vcf written as the share does.
		long card = TestHost.seedCard(app, "Work");
		// The name is saved with a space; the screen later shows the file as Ann_Lee.vcf, so the
		// space becomes an underscore in the file name.
		vcf = new File(VCard.saveToFile(ProfileFragment.prepareVCard(app, card), "Ann Lee", -1, app));
	}

	@After
	public void tearDown() {
		// Runs after every test, including one that already stopped the centre itself.
		centre.stop();
	}

	@Test
	public void sendsTheCardToTwoRecipientsThroughTheUsersMmsSettings() throws Exception {
		// Set here because the field is static and another test may have left 0 in it.
		PhoneMobileData.answer = 1;
		long raw = TestHost.rawContact(false);
		TestHost.contactData(raw, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Jane Roe");
		TestHost.contactData(raw, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "+1 555 0101");

		// setup() runs create, start, resume and visible, so the first-start dialogs are already
		// added when it returns.
		ActivityController<MmsActivity> screen = Robolectric.buildActivity(MmsActivity.class, mmsEntryOfTheChooser()).setup();
		final MmsActivity mms = screen.get();
		assertEquals("Ann_Lee.vcf", ((TextView) mms.findViewById(R.id.vCardFieldValue)).getText().toString());
		// First start: the carrier notice ("don't show again" ticked), and the settings offer.
		AlertDialog notice = dialog(mms, "DontShowDialog");
		((CheckBox) notice.findViewById(R.id.skip)).setChecked(true);
		// The skip box is ticked before OK, so the choice is stored; the second screen built at
		// the end relies on it.
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		dialog(mms, "DialogSettings").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idle so that the clicks' dismissals and the started settings activity are processed
		// before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();

		// The settings screen: the user enters the MMS centre, the proxy and its port.
		Intent settings = TestHost.nextStarted(mms);
		assertEquals(MmsApnPreferenceActivity.class.getName(), settings.getComponent().getClassName());
		// The MMS screen is paused while the settings activity runs over it, and resumed
		// afterwards.
		screen.pause();
		MmsApnPreferenceActivity prefs = Robolectric.buildActivity(MmsApnPreferenceActivity.class, settings).setup().get();
		String url = "http://127.0.0.1:" + centre.getPort() + "/mms";
		// Rows 0, 1 and 2 of the settings screen take the centre URL, the proxy host and the proxy
		// port, in that order; row 0's summary then shows the URL.
		enter(prefs, 0, url);
		enter(prefs, 1, "127.0.0.1");
		enter(prefs, 2, String.valueOf(centre.getPort()));
		assertEquals(url, prefs.getPreferenceScreen().getPreference(0).getSummary().toString());
		prefs.finish();
		// Window focus is given back because the drop-down is only shown for a field whose window
		// has focus.
		screen.resume().windowFocusChanged(true);

		// One recipient picked from the contacts, one typed; a message; Send.
		MultiAutoCompleteTextView to = (MultiAutoCompleteTextView) mms.findViewById(R.id.mms_recipients);
		// A prefix of the contact's name filters the suggestions. Clicking item 0 inserts "name
		// <number>, ", so the next typed text starts a new token.
		type(to, "jan");
		suggestions(to).performItemClick(0);
		assertEquals("Jane Roe <+1 555 0101>, ", to.getText().toString());
		// The second recipient is typed as bare digits and left without a separator.
		type(to, "+15550199");
		((EditText) mms.findViewById(R.id.mms_message)).setText("Here is my card");
		mms.findViewById(R.id.mms_send_button).performClick();

		// The send completes asynchronously; the test polls until the screen is finishing.
		TestHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return mms.isFinishing();
			}
		});
		assertEquals("Message sent", ShadowToast.getTextOfLatestToast());
		SendRequest got = centre.getReceived().get(0);
		// A proxy request, because a proxy was set: the request target is the full centre URL
		// rather than a path alone.
		assertTrue(got.isProxyRequest());
		assertEquals(url, got.getRequestTarget());
		// Both numbers lose their spaces and get the /TYPE=PLMN suffix, so "+1 555 0101" becomes
		// "+15550101/TYPE=PLMN"; the order follows the field.
		assertEquals(Arrays.asList("+15550101/TYPE=PLMN", "+15550199/TYPE=PLMN"), got.getTo());
		List<SendRequest.Part> parts = got.getParts();
		// Two parts: the text comes before the card.
		assertEquals(2, parts.size());
		assertEquals("text/plain", parts.get(0).getContentType());
		assertEquals("Here is my card", parts.get(0).getText());
		assertEquals("text/x-vCard", parts.get(1).getContentType());
		assertEquals("Ann_Lee.vcf", parts.get(1).getContentLocation());
		// The card part carries the file's bytes unchanged, under the shown file name.
		assertArrayEquals(Files.readAllBytes(vcf.toPath()), parts.get(1).getData());

		// The next MMS opens without the notice or the settings offer.
		MmsActivity again = Robolectric.buildActivity(MmsActivity.class, mmsEntryOfTheChooser()).setup().get();
		// A new screen shows neither dialog, because the first pass stored the skip choice and the
		// settings.
		assertNull(again.getSupportFragmentManager().findFragmentByTag("DontShowDialog"));
		assertNull(again.getSupportFragmentManager().findFragmentByTag("DialogSettings"));
	}

	@Test
	public void whenTheMmsCentreCannotBeReachedTheFailureIsShownAndTheSettingsOffered() throws Exception {
		// The MMS network is already up (answer 0: no broadcast follows), the centre is gone.
		PhoneMobileData.answer = 0;
		// The port is read before stopping, so the stored URL points at a port where no centre
		// listens.
		int port = centre.getPort();
		centre.stop();
		// The keys are written directly: the notice is skipped and all three settings exist, so
		// the screen opens with no dialog, as the next assert checks.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("dont_show_mms_dialog_again_key", true)
				.putString("sbc_mms_center_url_", "http://127.0.0.1:" + port + "/mms")
				.putString("sbc_mms_proxy_", "127.0.0.1")
				.putString("sbc_mms_port_", String.valueOf(port)).commit();
		MmsActivity mms = Robolectric.buildActivity(MmsActivity.class, mmsEntryOfTheChooser()).setup().get();
		assertNull(mms.getSupportFragmentManager().findFragmentByTag("DialogSettings"));
		type((EditText) mms.findViewById(R.id.mms_recipients), "+15550199");
		mms.findViewById(R.id.mms_send_button).performClick();

		// The failure arrives asynchronously, so the test polls until any toast appears.
		TestHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		// On failure the screen reports the response code, stays open and offers the settings
		// again; accepting the offer starts the settings activity.
		assertEquals("Sending failed with response code 400!", ShadowToast.getTextOfLatestToast());
		assertFalse(mms.isFinishing());
		dialog(mms, "DialogSettings").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(MmsApnPreferenceActivity.class.getName(), TestHost.nextStarted(mms).getComponent().getClassName());
	}

	@Test
	public void theRecipientsSuggestionsBoldTheTypedTextWhateverItsSigns() throws Exception {
		long raw = TestHost.rawContact(false);
		TestHost.contactData(raw, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Jane (Work) Roe");
		TestHost.contactData(raw, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "+1 555 0101");
		MultiAutoCompleteTextView to = recipients();
		// "(" sits at index 5 of the display name, after four letters and a space, so the two
		// typed characters are bold over [5, 7); the bracket has to match literally for this to
		// hold.
		type(to, "(w");
		assertBold("Jane (Work) Roe", 5, 7, suggestions(to), R.id.autoCompleteListEntryName);

		// A fresh screen, so the text typed for the first check is not in the field.
		to = recipients();
		type(to, "+1 555");
		// The number is matched as written: "+1 555", plus sign and space included, is bold over
		// [0, 6) of the stored number.
		assertBold("+1 555 0101", 0, 6, suggestions(to), R.id.autoCompleteListEntryNumber);
	}

	@Test
	public void withoutATypedTextTheSuggestionsListEveryPhone() throws Exception {
		MultiAutoCompleteTextView to = recipients();
		ContactsAutoCompleteCursorAdapter adapter = (ContactsAutoCompleteCursorAdapter) to.getAdapter();
		// A null constraint with no contacts gives an empty cursor, not null, since getCount is
		// called on it.
		assertEquals(0, adapter.runQueryOnBackgroundThread(null).getCount());

		long raw = TestHost.rawContact(false);
		TestHost.contactData(raw, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Jane Roe");
		TestHost.contactData(raw, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "+1 555 0101");
		// changeCursor binds the new result, so getView can build row 0 without any drop-down
		// showing.
		adapter.changeCursor(adapter.runQueryOnBackgroundThread(null));
		View row = adapter.getView(0, null, new FrameLayout(app));
		assertEquals("Jane Roe", ((TextView) row.findViewById(R.id.autoCompleteListEntryName)).getText().toString());
	}

	@Test
	public void theRouteIsAskedForTheMmsCentresHostWhateverItsPath() throws Exception {
		// Only the host comes back; the path after it is dropped.
		assertEquals("mms.example.com", Verify.extractHostAddress("http://mms.example.com/servlets/mms.jsp"));
	}

	/** The recipients field of an MMS screen opened with the MMS settings made and the notice off. */
	private MultiAutoCompleteTextView recipients() {
		// The notice is turned off and a centre URL stored, so the screen opens without the notice
		// dialog in the way.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("dont_show_mms_dialog_again_key", true)
				.putString("sbc_mms_center_url_", "http://127.0.0.1:" + centre.getPort() + "/mms").commit();
		ActivityController<MmsActivity> screen = Robolectric.buildActivity(MmsActivity.class, mmsEntryOfTheChooser()).setup();
		// The drop-down needs window focus as well as field focus before it shows.
		screen.windowFocusChanged(true);
		return (MultiAutoCompleteTextView) screen.get().findViewById(R.id.mms_recipients);
	}

	/** The drop-down list of contacts under the recipients field, once it shows. */
	private static ListPopupWindow suggestions(MultiAutoCompleteTextView to) throws Exception {
		// The drop-down is read by reflection under its field name mPopup.
		final ListPopupWindow popup = ReflectionHelpers.getField(to, "mPopup");
		// Filtering runs asynchronously, so the test waits until the popup is showing before using
		// it.
		TestHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return popup.isShowing();
			}
		});
		return popup;
	}

	/** The first suggestion's field shows the text with [start, end) in bold. */
	private static void assertBold(String text, int start, int end, ListPopupWindow popup, int field) {
		// Row 0 is built straight from the list's adapter, with the list as parent, so it reflects
		// the current filter.
		View row = popup.getListView().getAdapter().getView(0, null, popup.getListView());
		Spanned shown = (Spanned) ((TextView) row.findViewById(field)).getText();
		assertEquals(text, shown.toString());
		// Exactly one StyleSpan is allowed in the whole text; a second span, wherever it is, fails
		// the check.
		StyleSpan[] bold = shown.getSpans(0, shown.length(), StyleSpan.class);
		assertEquals(1, bold.length);
		assertEquals(start, shown.getSpanStart(bold[0]));
		assertEquals(end, shown.getSpanEnd(bold[0]));
	}

	/** The chooser's MMS entry for the saved card, as the user picks it. */
	private Intent mmsEntryOfTheChooser() {
		// getActivityList returns a chooser. Its EXTRA_INTENT is the share intent whose handlers
		// the package manager lists.
		Intent chooser = VCardSendIntentResolver.getActivityList("My card", "Hello", Uri.fromFile(vcf), app);
		Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		for (ResolveInfo r : app.getPackageManager().queryIntentActivities(target, 0)) {
			if (r.activityInfo.name.equals(MmsActivity.class.getName())) {
				// The copy is made explicit to MmsActivity, as the chooser would when that entry
				// is picked.
				return new Intent(target).setClassName(r.activityInfo.packageName, r.activityInfo.name);
			}
		}
		// The test fails here when MmsActivity does not handle the share intent.
		throw new AssertionError("no MMS entry in the chooser");
	}

	private static AlertDialog dialog(MmsActivity mms, String tag) {
		// Throws if no fragment has the tag, so it is only called while that dialog is expected.
		return (AlertDialog) ((DialogFragment) mms.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	/** Typing on the keyboard: the text goes in at the cursor, which moves past it. */
	private static void type(EditText field, String text) {
		// Focus comes first because the drop-down is only shown for a focused field.
		field.requestFocus();
		// commitText with 1 leaves the cursor after the inserted text, so a second call appends to
		// the end.
		field.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
	}

	/** Taps the settings screen's row, types the value into its dialog and presses OK. */
	private static void enter(MmsApnPreferenceActivity prefs, int row, String value) {
		EditTextPreference p = (EditTextPreference) prefs.getPreferenceScreen().getPreference(row);
		// performClick opens the preference's edit dialog; its EditText then takes the value.
		p.performClick(prefs.getPreferenceScreen());
		p.getEditText().setText(value);
		((AlertDialog) p.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idle so the saved value and its summary are processed before the next row is entered.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
