/*
 * Walks through the start of the app and the home screen as a new user would, using Robolectric
 * activities built one at a time. Where one screen starts another, a test reads the intent that
 * was started and builds the next activity from it. Results are handed back by hand with
 * `receiveResult`. Taps and swipes on the card list are sent as real touch events at coordinates
 * taken from the laid-out rows, so the fixed screen size in `@Config` matters. The static
 * `openCursors` helper counts cursors left unclosed, using Robolectric's CloseGuard records.
 */
package com.raltavel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.raltavel.TestHost;
import com.raltavel.data.DBAdapter;
import com.raltavel.fragment.MainCardsFragment;
import com.viewpagerindicator.LinePageIndicator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowToast;

/**
 * Start and the home screen as a new user meets them: the intro on first run, the card list and its
 * rows, the header's buttons, the drawer and Info.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeScreenTest {

	/**
	 * Default shared preferences, read after `TestHost.setUp`, so each test sees whatever that
	 * call leaves.
	 */
	private SharedPreferences mPrefs;
	private DBAdapter mDb;

	@Before
	public void setUp() {
		TestHost.setUp();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		mDb = DBAdapter.getDbAdapter(RuntimeEnvironment.getApplication());
	}

	@Test
	public void firstRunShowsTheIntroAndStartOpensMyData() throws Exception {
		// On a first run the home screen starts the intro for a result, and that result is read
		// here.
		MainCardsActivity home = Robolectric.buildActivity(MainCardsActivity.class).setup().get();
		IntentForResult intro = shadowOf(home).getNextStartedActivityForResult();
		OobActivity oob = Robolectric.buildActivity(OobActivity.class, intro.intent).setup().get();
		View start = oob.findViewById(R.id.oob_start_button);
		LinePageIndicator indicator = (LinePageIndicator) oob.findViewById(R.id.oob_pagerindicator);
		// The start button is checked before each page change, that is, on pages 0, 1 and 2;
		// idling lets the page-change callbacks run. Only after page 3 is reached must the button
		// be visible.
		for (int page = 1; page < 4; page++) {
			assertEquals(View.INVISIBLE, start.getVisibility());
			indicator.setCurrentItem(page);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(View.VISIBLE, start.getVisibility());

		start.performClick();
		assertTrue(oob.isFinishing());
		// The default passed here is `true`, so a missing `FIRST_RUN` key fails the assertion just
		// as an unchanged flag would.
		assertFalse(mPrefs.getBoolean(OobActivity.FIRST_RUN, true));
		// The two activities were built separately, so home only sees the intro's result when it
		// is delivered through `receiveResult`.
		shadowOf(home).receiveResult(intro.intent, shadowOf(oob).getResultCode(), shadowOf(oob).getResultIntent());

		// No data yet: My data opens, and at once its editor.
		Intent myData = TestHost.nextStarted(home);
		assertEquals(PersonalDataActivityPresentation.class.getName(), myData.getComponent().getClassName());
		assertTrue(myData.getBooleanExtra("sbc_app_first_run", false));
		Activity presentation = Robolectric.buildActivity(PersonalDataActivityPresentation.class, myData).setup().get();
		// The My data screen started with the first-run flag must at once start the editor for a
		// result.
		assertEquals(PersonalDataActivity.class.getName(),
				shadowOf(presentation).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void backOnTheIntroLeavesTheAppAndTheIntroShowsAgainNextTime() throws Exception {
		MainCardsActivity home = Robolectric.buildActivity(MainCardsActivity.class).setup().get();
		IntentForResult intro = shadowOf(home).getNextStartedActivityForResult();
		OobActivity oob = Robolectric.buildActivity(OobActivity.class, intro.intent).setup().get();
		// Back on the intro returns a result that makes home finish.
		oob.onBackPressed();
		shadowOf(home).receiveResult(intro.intent, shadowOf(oob).getResultCode(), shadowOf(oob).getResultIntent());
		assertTrue(home.isFinishing());

		// Leaving by back never clears `FIRST_RUN`, so a new home screen starts the intro again.
		MainCardsActivity again = Robolectric.buildActivity(MainCardsActivity.class).setup().get();
		assertEquals(OobActivity.class.getName(),
				shadowOf(again).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void laterRunWithoutDataOpensShareCardsAndStartWithDataOpensNothing() throws Exception {
		// Intro done and no card saved: home goes straight to the share screen.
		mPrefs.edit().putBoolean(OobActivity.FIRST_RUN, false).commit();
		MainCardsActivity home = Robolectric.buildActivity(MainCardsActivity.class).setup().get();
		assertEquals(MainViewActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// Clearing the preferences sets `FIRST_RUN` back to its default, so the intro shows again;
		// this time a card exists before home is built.
		mPrefs.edit().clear().commit();
		TestHost.seedCard(RuntimeEnvironment.getApplication(), "Work");
		home = Robolectric.buildActivity(MainCardsActivity.class).setup().get();
		Intent intro = shadowOf(home).getNextStartedActivity();
		// `RESULT_OK` with no data stands for pressing Start; because a card exists, home must
		// start nothing after it.
		shadowOf(home).receiveResult(intro, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void homeListShowsTheCardAndATapOpensItInShareCards() throws Exception {
		TestHost.seedCard(RuntimeEnvironment.getApplication(), "Work");
		long second = TestHost.seedCard(RuntimeEnvironment.getApplication(), "Private");
		MainCardsActivity home = laterRun();
		ListView list = (ListView) home.findViewById(R.id.listViewMyCards);
		// The child count is the number of rows laid out; both fit on the 640dp-high screen set in
		// `@Config`.
		assertEquals(2, list.getChildCount());
		View row = list.getChildAt(1);
		assertEquals("Private", text(row, R.id.textViewCardName));
		// The name, mail and phone are the ones `seedCard` saved for the card.
		assertEquals("Ann Lee", text(row, R.id.textViewUserName));
		assertEquals("ann@example.com", text(row, R.id.textViewMail));
		assertEquals("+15550100", text(row, R.id.textViewPhone));

		// A touch tap rather than `performItemClick`, so the list's own touch handling, which also
		// drives the swipe, is exercised.
		tap(list, row);
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(MainViewActivity.class.getName(), open.getComponent().getClassName());
		// The started intent carries the id of the tapped card. The share screen then opens its
		// pager at index 1, the second card.
		assertEquals(second, open.getLongExtra("profile_id_from_oob_activity", -1));
		Activity shareCards = Robolectric.buildActivity(MainViewActivity.class, open).setup().get();
		assertEquals(1, ((ViewPager) shareCards.findViewById(R.id.viewpager)).getCurrentItem());
	}

	@Test
	public void theHomeListLeavesNoCursorOpenOnCreationOrResume() throws Exception {
		TestHost.seedCard(RuntimeEnvironment.getApplication(), "Work");
		mPrefs.edit().putBoolean(OobActivity.FIRST_RUN, false).commit();
		// Setup, pause and resume each run the list's queries; any cursor left open is counted
		// against `MainCardsFragment`.
		Robolectric.buildActivity(MainCardsActivity.class).setup().pause().resume();
		assertEquals(0, openCursors(MainCardsFragment.class));
	}

	@Test
	public void aSwipeOnARowRevealsEditShareAndDelete() throws Exception {
		long work = TestHost.seedCard(RuntimeEnvironment.getApplication(), "Work");
		TestHost.seedCard(RuntimeEnvironment.getApplication(), "Private");
		MainCardsActivity home = laterRun();
		ListView list = (ListView) home.findViewById(R.id.listViewMyCards);
		View row = list.getChildAt(0);
		View edit = row.findViewById(R.id.relativeLayoutSlideEdit);
		// The row's actions are hidden until a swipe, so `isShown` is false here.
		assertFalse(edit.isShown());

		swipeLeft(list, row);
		assertTrue(edit.isShown());
		edit.performClick();
		Intent editIntent = shadowOf(home).getNextStartedActivity();
		assertEquals(CreateProfileActivity.class.getName(), editIntent.getComponent().getClassName());
		assertEquals(work, editIntent.getLongExtra("profile_id", -1));
		assertTrue(editIntent.getBooleanExtra("start_as_edit", false));

		row.findViewById(R.id.relativeLayoutSlideShare).performClick();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(home).getNextStartedActivity().getAction());

		row.findViewById(R.id.relativeLayoutSlideDelete).performClick();
		// Idling lets the delete and the list refresh run before the database and the list are
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		// An empty cursor for the id means the card's row is gone from the database.
		assertEquals(0, mDb.fetchProfileById(work).getCount());
		assertEquals(1, list.getChildCount());
		assertEquals("Private", text(list.getChildAt(0), R.id.textViewCardName));
	}

	@Test
	public void theAddButtonAllowsTwoCardsUnpaidThenTheDialogThenItsToast() throws Exception {
		TestHost.seedCard(RuntimeEnvironment.getApplication(), "Work");
		MainCardsActivity home = laterRun();
		View add = home.getSupportActionBar().getCustomView().findViewById(R.id.actionBarAddCard);
		add.performClick();
		assertEquals(CreateProfileActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// The second card goes straight into the database, so the next tap sees two cards without
		// reopening home.
		TestHost.seedCard(RuntimeEnvironment.getApplication(), "Private");
		add.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(home).getNextStartedActivity());
		DialogFragment unpaid = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("show_unpaid_dialog_cards");
		AlertDialog dialog = (AlertDialog) unpaid.getDialog();
		((CheckBox) dialog.findViewById(R.id.alert_cb)).setChecked(true);
		// The box must be ticked before the button is pressed; the preference key is the same
		// string as the dialog's fragment tag.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(mPrefs.getBoolean("show_unpaid_dialog_cards", true));

		add.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(home.getString(R.string.toast_unpaid), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home).getNextStartedActivity());
		// After the opt-out no dialog fragment is added, and only the toast appears.
		assertNull(home.getSupportFragmentManager().findFragmentByTag("show_unpaid_dialog_cards"));
	}

	@Test
	public void theDrawerOpensFromTheHeaderAndItsRowsOpenTheirScreens() throws Exception {
		TestHost.seedCard(RuntimeEnvironment.getApplication(), "Work");
		MainCardsActivity home = laterRun();
		View myData = home.findViewById(R.id.linearLayoutMyData);
		// The drawer starts closed, so its rows are not shown.
		assertFalse(myData.isShown());
		home.getSupportActionBar().getCustomView().findViewById(R.id.actionBarLeft).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(myData.isShown());

		// `rows` and `screens` are parallel arrays: the row at index i must start the screen at
		// index i. Each `getNextStartedActivity` call consumes its intent, so the next turn of the
		// loop sees only the next click's intent.
		int[] rows = { R.id.linearLayoutMyData, R.id.linearLayoutShareCards, R.id.linearLayoutInfo,
				R.id.linearLayoutSettings };
		Class<?>[] screens = { PersonalDataActivityPresentation.class, MainViewActivity.class, InfoActivity.class,
				CustomSignaturePreferenceActivity.class };
		for (int i = 0; i < rows.length; i++) {
			home.findViewById(rows[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void friendsCardsPicksAContactAndImportsIt() throws Exception {
		TestHost.seedCard(RuntimeEnvironment.getApplication(), "Work");
		MainCardsActivity home = laterRun();
		home.findViewById(R.id.linearLayoutFriendsCards).performClick();
		IntentForResult picker = shadowOf(home).getNextStartedActivityForResult();
		// The picker asks the contacts provider for a contact to pick.
		assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, picker.intent.getData());

		// Any contact id serves here; the import screen receives the picked URI as a string in
		// `contact_uri`.
		Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7");
		shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(contact));
		Intent importIt = shadowOf(home).getNextStartedActivity();
		assertEquals(ImportFromAddressBook.class.getName(), importIt.getComponent().getClassName());
		assertEquals(contact.toString(), importIt.getStringExtra("contact_uri"));
	}

	@Test
	public void infoShowsTheIntroInHelpModeTheHelpPageAndAbout() throws Exception {
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
		info.findViewById(R.id.info_intro_button).performClick();
		Intent help = shadowOf(info).getNextStartedActivity();
		OobActivity oob = Robolectric.buildActivity(OobActivity.class, help).setup().get();
		((LinePageIndicator) oob.findViewById(R.id.oob_pagerindicator)).setCurrentItem(3);
		// In help mode the start button stays gone even on the last page, where a first run would
		// show it.
		assertEquals(View.GONE, oob.findViewById(R.id.oob_start_button).getVisibility());

		info.findViewById(R.id.info_help_button).performClick();
		assertEquals("file:///android_asset/help.html", loadedPage(info, "help_dialog", R.id.webView));
		info.findViewById(R.id.info_about_button).performClick();
		assertEquals("file:///android_asset/about.html", loadedPage(info, "about_dialog", R.id.about_webView));
	}

	@Test
	public void aboutColoursThePageTextOnceThePageHasLoaded() throws Exception {
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
		info.findViewById(R.id.info_about_button).performClick();
		String page = loadedPage(info, "about_dialog", R.id.about_webView);
		WebView about = (WebView) ((DialogFragment) info.getSupportFragmentManager().findFragmentByTag("about_dialog"))
				.getDialog().findViewById(R.id.about_webView);
		// Idling must not replace the page: the last loaded URL is still the asset page.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(page, shadowOf(about).getLastLoadedUrl());

		// Robolectric's WebView loads nothing, so the client's `onPageFinished` is called by hand.
		// The client's answer is to load a `javascript:` URL that calls `setColorToRoot`.
		shadowOf(about).getWebViewClient().onPageFinished(about, page);
		assertTrue(shadowOf(about).getLastLoadedUrl().startsWith("javascript:setColorToRoot("));
	}

	/**
	 * The cursors still open that this class of the app asked the database for (the first app
	 * frame outside DBAdapter where each was opened).
	 */
	public static int openCursors(Class<?> asker) {
		// Each CloseGuard error carries the stack trace of the place where an unclosed object was
		// opened.
		int open = 0;
		for (Throwable opened : ShadowCloseGuard.getErrors()) {
			// Frames are walked from the innermost outward. The first app frame that is not
			// `DBAdapter` is taken as the asker, and the loop breaks there whether or not it
			// counts. Example: a cursor opened in `DBAdapter`, called from `MainCardsFragment$1`,
			// is counted for `MainCardsFragment`, because the prefix match also covers inner
			// classes.
			for (StackTraceElement frame : opened.getStackTrace()) {
				if (frame.getClassName().startsWith("com.raltavel.") && !frame.getClassName().equals(DBAdapter.class.getName())) {
					// `String.valueOf` turns a null message into "null" instead of throwing.
					// Requiring `Cursor.close` in the message keeps other guarded objects out of
					// the count.
					if (frame.getClassName().startsWith(asker.getName()) && String.valueOf(opened.getMessage()).contains("Cursor.close")) {
						open++;
					}
					break;
				}
			}
		}
		return open;
	}

	/** The page the dialog shown under this tag loaded first; its asset must exist. */
	private static String loadedPage(FragmentActivity activity, String tag, int webViewId) throws Exception {
		// The click only schedules the dialog fragment; running the pending transactions adds it,
		// so the tag lookup finds it.
		activity.getSupportFragmentManager().executePendingTransactions();
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		assertTrue(dialog.getDialog().isShowing());
		String page = shadowOf((WebView) dialog.getDialog().findViewById(webViewId)).getLastLoadedUrl();
		activity.getAssets().open(Uri.parse(page).getLastPathSegment()).close();
		return page;
	}

	/** The home screen on a later run (intro done), laid out. */
	private MainCardsActivity laterRun() {
		// `commit` writes at once, so the activity built next already reads the flag as false.
		mPrefs.edit().putBoolean(OobActivity.FIRST_RUN, false).commit();
		MainCardsActivity home = Robolectric.buildActivity(MainCardsActivity.class).setup().get();
		// Idling lets posted work, such as filling the list, run before the caller reads the rows.
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void tap(ListView list, View row) {
		// `getTop` is relative to the list, so y is the middle of the row in the list's own
		// coordinates, the ones `dispatchTouchEvent` expects.
		float x = list.getWidth() / 2f;
		float y = row.getTop() + row.getHeight() / 2f;
		touch(list, MotionEvent.ACTION_DOWN, x, y);
		touch(list, MotionEvent.ACTION_UP, x, y);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void swipeLeft(ListView list, View row) {
		float y = row.getTop() + row.getHeight() / 2f;
		// The swipe runs leftward in 40px steps, from 20px inside the right edge to x = 20.
		// Example: on a 720px-wide list it starts at 700, moves through 660, 620 and so on down to
		// 60, and lifts at 20.
		float from = list.getWidth() - 20;
		touch(list, MotionEvent.ACTION_DOWN, from, y);
		for (float x = from - 40; x > 20; x -= 40) {
			touch(list, MotionEvent.ACTION_MOVE, x, y);
		}
		touch(list, MotionEvent.ACTION_UP, 20, y);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void touch(ViewGroup view, int action, float x, float y) {
		// Down time and event time are both now, and the meta state is 0. `recycle` returns the
		// event to the pool once it has been dispatched.
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}
}
