/*
 * Drives MainViewActivity under Robolectric against the My Data fields that
 * CardEditorTest.seedMyData stores, and checks the pager of card pages, its add, edit and delete
 * menu items and the card made on the first visit. Each test opens the screen with open, which
 * waits until the pager has pages and the current page's view exists. The pager, titles,
 * currentCardId, page and shown helpers then read the state back from the pager's adapter and the
 * fragment manager. Card changes go through saveInEditor, which runs the CreateProfileActivity the
 * screen started, saves, and hands its result back to the screen. Field ids, MENU_SAVE and the
 * dialog, tap and press helpers come from CardEditorTest, so both classes must agree on them.
 */
package com.raltavel.activity;

import static com.raltavel.activity.CardEditorTest.EMAIL;
import static com.raltavel.activity.CardEditorTest.FIRST;
import static com.raltavel.activity.CardEditorTest.LAST;
import static com.raltavel.activity.CardEditorTest.MOBILE;
import static com.raltavel.activity.CardEditorTest.ORG_ACME;
import static com.raltavel.activity.CardEditorTest.dialog;
import static com.raltavel.activity.CardEditorTest.idle;
import static com.raltavel.activity.CardEditorTest.list;
import static com.raltavel.activity.CardEditorTest.name;
import static com.raltavel.activity.CardEditorTest.press;
import static com.raltavel.activity.CardEditorTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raltavel.TestHost;
import com.raltavel.data.DBAdapter;
import com.raltavel.fragment.AlertDialogUnpaidFragment;
import com.raltavel.fragment.ConfirmationDialogFragment;
import com.raltavel.fragment.ProfileFragment;
import com.raltavel.util.VCardKeys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The share cards screen (MainViewActivity): a page per card, its menu, the first visit's card.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareCardsScreenTest {

	// MainViewActivity's menu ids.
	private static final int MENU_ADD = 40001, MENU_EDIT = 40004, MENU_DELETE = 40005;

	/**
	 * The adapter that seedMyData returns; tests query it to check stored cards, and write My Data
	 * edits through it as PersonalDataActivity would.
	 */
	private DBAdapter mDb;

	@Before
	public void setUp() {
		// The host is set up before the seed, and every test starts from the same fields: two
		// names, a phone and an e-mail.
		TestHost.setUp();
		mDb = CardEditorTest.seedMyData();
	}

	/** Opens the screen as the drawer does; the first visit makes the default card. */
	private static MainViewActivity open(Intent intent) throws Exception {
		// setup() runs create, start and resume; a null intent opens the screen as the drawer
		// does, with no card id extra.
		final MainViewActivity screen = Robolectric.buildActivity(MainViewActivity.class, intent).setup().get();
		// The pages may appear only after setup returns, so the test polls instead of reading the
		// pager right away.
		TestHost.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Both checks are needed: the count can be positive before the current page's view
				// exists, and page() returns null until it does.
				return pager(screen).getAdapter().getCount() > 0 && page(screen) != null;
			}
		});
		return screen;
	}

	private static ViewPager pager(Activity screen) {
		return (ViewPager) screen.findViewById(R.id.viewpager);
	}

	private static List<String> titles(Activity screen) {
		List<String> titles = new ArrayList<String>();
		// Titles are read in pager order, so list position equals page position.
		for (int i = 0; i < pager(screen).getAdapter().getCount(); i++) {
			titles.add(pager(screen).getAdapter().getPageTitle(i).toString());
		}
		return titles;
	}

	private static long currentCardId(Activity screen) {
		// The adapter maps a pager position to the card's database id, so this is the id of the
		// card on the visible page; the cast ties the helper to ProfilesPagerAdapter.
		return ((MainViewActivity.ProfilesPagerAdapter) pager(screen).getAdapter())
				.getItemId(pager(screen).getCurrentItem());
	}

	/** The page of the current card, once its view is made. */
	private static ProfileFragment page(MainViewActivity screen) {
		// The fragment manager can hold fragments for other pages and fragments whose views are
		// not made yet, so each one is filtered.
		for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
			// A page is matched to the current card by its "profile_id" argument, not by its
			// position.
			if (fragment instanceof ProfileFragment && fragment.getView() != null
					&& fragment.getArguments().getLong("profile_id") == currentCardId(screen)) {
				return (ProfileFragment) fragment;
			}
		}
		// Null means the current page is not made yet, which keeps open() waiting.
		return null;
	}

	/** The values a page shows: the names in its header, then its rows. */
	private static List<String> shown(ProfileFragment page) {
		List<String> values = new ArrayList<String>();
		// A name field counts only while it is visible, so a card without that name adds nothing
		// here.
		for (int id : new int[] { R.id.first_name_field_present, R.id.last_name_field_present }) {
			TextView name = (TextView) page.getView().findViewById(id);
			if (name.getVisibility() == View.VISIBLE) {
				values.add(name.getText().toString());
			}
		}
		ListAdapter rows = page.getListView().getAdapter();
		// Counting starts past the header views so that the header is not read as a row.
		for (int i = page.getListView().getHeaderViewsCount(); i < rows.getCount(); i++) {
			// Each row is built fresh with no view to reuse, so the text is what the adapter makes
			// for that position now.
			View row = rows.getView(i, null, page.getListView());
			View data = row.findViewById(R.id.field_data);
			// A row counts only when both it and its field_data view are visible; hidden rows add
			// no value.
			if (row.getVisibility() == View.VISIBLE && data.getVisibility() == View.VISIBLE) {
				values.add(((TextView) data).getText().toString());
			}
		}
		return values;
	}

	/** Plays the card editor the screen starts, saving with this name after tapping these rows. */
	private static void saveInEditor(MainViewActivity screen, String cardName, long... rowIds) {
		// The editor start is recorded both as a start for a result and as a plain start; popping
		// both keeps later assertNull checks on getNextStartedActivity about new starts only.
		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		shadowOf(screen).getNextStartedActivity();
		// Fails early if the menu action started anything other than the card editor.
		assertEquals(CreateProfileActivity.class.getName(), started.intent.getComponent().getClassName());
		CreateProfileActivity editor = Robolectric.buildActivity(CreateProfileActivity.class, started.intent)
				.setup().get();
		name(editor, cardName);
		// Each id is tapped once, so rows already on the card are taken off it and others are put
		// on.
		for (long id : rowIds) {
			tap(list(editor), id);
		}
		shadowOf(editor).clickMenuItem(CardEditorTest.MENU_SAVE);
		// Robolectric does not carry a result between activities, so the editor's result code and
		// intent are delivered by hand; idle() then lets the screen reload its pages.
		shadowOf(screen).receiveResult(started.intent, shadowOf(editor).getResultCode(),
				shadowOf(editor).getResultIntent());
		idle();
	}

	@Test
	public void firstVisitMakesTheBasicCard() throws Exception {
		MainViewActivity screen = open(null);

		// The first visit makes exactly one card, titled "Basic".
		assertEquals(Arrays.asList("Basic"), titles(screen));
		// Names, the first phone and the first e-mail, in section order.
		assertEquals(Arrays.asList("Ann", "Lee", "+100", "ann@example.com"), shown(page(screen)));
	}

	@Test
	public void menuAddMakesANewPage() throws Exception {
		MainViewActivity screen = open(null);
		shadowOf(screen).clickMenuItem(MENU_ADD);
		// Only the first name and the organisation are tapped, so the new card shows just "Ann"
		// and "Acme".
		saveInEditor(screen, "Work", FIRST, ORG_ACME);

		assertEquals(Arrays.asList("Basic", "Work"), titles(screen));
		// The new card's page, at position 1 after "Basic", becomes the current one.
		assertEquals(1, pager(screen).getCurrentItem());
		assertEquals(Arrays.asList("Ann", "Acme"), shown(page(screen)));
	}

	@Test
	public void menuAddStopsAtTwoCardsUnpaid() throws Exception {
		MainViewActivity screen = open(null);
		shadowOf(screen).clickMenuItem(MENU_ADD);
		// Together with "Basic" this makes two cards, the limit this test expects.
		saveInEditor(screen, "Work", FIRST);

		shadowOf(screen).clickMenuItem(MENU_ADD);
		// Nothing starts on the second add; the unpaid dialog under tag "show_unpaid_dialog_cards"
		// shows instead.
		assertNull(shadowOf(screen).getNextStartedActivity());
		AlertDialogUnpaidFragment unpaid = dialog(screen, "show_unpaid_dialog_cards", AlertDialogUnpaidFragment.class);
		((CheckBox) unpaid.getDialog().findViewById(R.id.alert_cb)).setChecked(true);
		press(unpaid, AlertDialog.BUTTON_NEGATIVE);

		// With the box ticked and the dialog dismissed, the next add again starts nothing and
		// shows only the toast_unpaid text.
		shadowOf(screen).clickMenuItem(MENU_ADD);
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertEquals(screen.getString(R.string.toast_unpaid), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuEditSavesTheCurrentCardBack() throws Exception {
		MainViewActivity screen = open(null);
		long basic = currentCardId(screen);
		shadowOf(screen).clickMenuItem(MENU_EDIT);
		Intent edit = shadowOf(screen).peekNextStartedActivityForResult().intent;
		// The editor gets the current card's id and the "start_as_edit" flag; the defaults -1 and
		// false make a missing extra fail.
		assertEquals(basic, edit.getLongExtra("profile_id", -1));
		assertTrue(edit.getBooleanExtra("start_as_edit", false));

		// Tapping EMAIL takes the e-mail off the Basic card, so after saving only the names and
		// the phone remain.
		saveInEditor(screen, "Private", EMAIL);

		// Editing renames the card in place: still one page, now titled "Private".
		assertEquals(Arrays.asList("Private"), titles(screen));
		assertEquals(Arrays.asList("Ann", "Lee", "+100"), shown(page(screen)));
	}

	@Test
	public void anEditedCardKeepsItsSectionHeader() throws Exception {
		MainViewActivity screen = open(null);
		shadowOf(screen).clickMenuItem(MENU_EDIT);
		// The page's last section was e-mail; after the edit it is its first.
		saveInEditor(screen, "Private", MOBILE);

		assertEquals(Arrays.asList("Ann", "Lee", "ann@example.com"), shown(page(screen)));
		ListView list = page(screen).getListView();
		View first = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		// That first row after the header must show its section title.
		assertEquals(View.VISIBLE, first.findViewById(R.id.section_title).getVisibility());
	}

	@Test
	public void menuDeleteAsksThenRemovesTheCardAndItsFields() throws Exception {
		MainViewActivity screen = open(null);
		long basic = currentCardId(screen);
		shadowOf(screen).clickMenuItem(MENU_DELETE);
		ConfirmationDialogFragment ask = dialog(screen, "dialog", ConfirmationDialogFragment.class);
		// The negative button dismisses without deleting: one card is still stored.
		press(ask, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(1, mDb.fetchAllProfiles().getCount());

		shadowOf(screen).clickMenuItem(MENU_DELETE);
		press(dialog(screen, "dialog", ConfirmationDialogFragment.class), AlertDialog.BUTTON_POSITIVE);

		// The positive button deletes both the card row and its field rows.
		assertEquals(0, mDb.fetchProfileById(basic).getCount());
		assertEquals(0, TestHost.cardRows(basic).length);
		// With no card left, the empty layout shows, and its create_new_card button starts the
		// editor.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_pager_layout).getVisibility());

		// The next card gets a new id: ids, and the pictures keyed by them, never come back.
		screen.findViewById(R.id.create_new_card).performClick();
		saveInEditor(screen, "Basic", FIRST);
		assertEquals(Arrays.asList("Basic"), titles(screen));
		// A larger id than the deleted one shows the id was not reused.
		assertTrue(currentCardId(screen) > basic);
	}

	@Test
	public void opensTheCardTheHomeListNames() throws Exception {
		MainViewActivity first = open(null);
		shadowOf(first).clickMenuItem(MENU_ADD);
		// The first screen's second card, "Work", is the one the second screen is asked to open.
		saveInEditor(first, "Work", ORG_ACME);
		long work = currentCardId(first);

		// The "profile_id_from_oob_activity" extra selects the card, so the pager starts at Work's
		// position 1 instead of 0.
		MainViewActivity screen = open(new Intent().putExtra("profile_id_from_oob_activity", work));
		assertEquals(1, pager(screen).getCurrentItem());
		assertEquals(Arrays.asList("Acme"), shown(page(screen)));
	}

	@Test
	public void cardsFollowMyDataEdits() throws Exception {
		// This first visit makes the Basic card, so the edits below change a card that already
		// exists.
		open(null);
		// PersonalDataActivity saves an edited field under its id, a removed one empty.
		mDb.insertVCardProperty(VCardKeys.VC_MOBILE_PHONE_KEY, "+999", MOBILE);
		mDb.insertVCardProperty(VCardKeys.VC_HOME_EMAIL_KEY, "", EMAIL);
		// The formatted data is rebuilt before the screen is opened again, so the card reads the
		// new values.
		mDb.generateFormattedDataTable();

		MainViewActivity screen = open(null);
		assertEquals(Arrays.asList("Ann", "Lee", "+999"), shown(page(screen)));
		// The card keeps only the mobile and the two name rows, in the order cardRows returns
		// them; the e-mail's row is gone.
		assertArrayEquals(new long[] { MOBILE, LAST, FIRST }, TestHost.cardRows(currentCardId(screen)));
	}
}
