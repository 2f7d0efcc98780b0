/*
 * Hosts the home screen: a MainCardsFragment in the centre frame, a LeftDrawerFragment in a left
 * sliding menu, and a custom action bar whose two images either toggle the menu or start profile
 * creation. On creation it reads the stored contact data and the first-run preference to decide
 * whether to send the user to MainViewActivity, to open the out-of-box tutorial, or to stay. When
 * the tutorial returns, an empty database forwards the user to PersonalDataActivityPresentation.
 * mGoToPersonalData is kept in the saved state, so those redirects are not repeated when the
 * activity is recreated. Free users see an ad banner and may have at most two profiles.
 */
package com.raltavel.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.raltavel.data.DBAdapter;
import com.raltavel.fragment.AlertDialogUnpaidFragment;
import com.raltavel.fragment.LeftDrawerFragment;
import com.raltavel.fragment.MainCardsFragment;
import com.raltavel.util.FlurryHelper;
import com.raltavel.util.Verify;

/**
 * Main activity for displaying all the active (unlocked) profile cards
 */
public class MainCardsActivity extends SlidingFragmentActivity implements
		AlertDialogUnpaidFragment.AlertDialogUnpaidFragmentDelegate {

	/**
	 * Request codes that tell results apart in onActivityResult; they only need to differ from
	 * each other.
	 */
	private static final int REQUEST_CODE_PROFILE_ADD = 5001;
	private static final int REQUEST_PICK_CONTACT = 50505;
	private static final int REQUEST_OOB_ACTIVITY = 50506;
	/**
	 * Set once a redirect to MainViewActivity or PersonalDataActivityPresentation has been
	 * launched, and saved in onSaveInstanceState so recreation does not launch it again.
	 */
	private boolean mGoToPersonalData = false;
	/**
	 * Mirrors the OobActivity.FIRST_RUN preference read in onCreate; it stays true until the
	 * tutorial's start button clears that preference.
	 */
	private boolean mFirstRun = true;
	/**
	 * Read once in onCreate; startAddProfileActivity uses it to decide whether the two-profile
	 * limit applies.
	 */
	private boolean mIsPremiumEnabled;
	/**
	 * Assigned only when premium is off, so onDestroy must null-check it.
	 */
	private AdView adView;
	private static final String GO_TO_PERSONAL_DATA_KEY = "personal_data";
	private ImageView actionBarLeft;
	private ImageView actionBarAddCard;
	private TextView actionBarTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_cards_activity_layout);

		mIsPremiumEnabled = Verify.isPremiumEnabled(this);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		// Only the custom-view flag is kept, so the inflated header supplies the bar's title and
		// buttons.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		LayoutInflater inflater = getLayoutInflater();
		View headerView = inflater.inflate(R.layout.index_header,
				null);
		actionBarLeft = (ImageView) headerView
				.findViewById(R.id.actionBarLeft);
		actionBarAddCard = (ImageView) headerView
				.findViewById(R.id.actionBarAddCard);
		actionBarTitle = (TextView) headerView
				.findViewById(R.id.actionBarTitle);
		actionBarTitle.setText(R.string.app_name);
		// Both images share one listener, which dispatches on the view id.
		actionBarLeft.setOnClickListener(actionbarOnClickListener);
		actionBarAddCard.setOnClickListener(actionbarOnClickListener);
		
		actionBar.setCustomView(headerView);

		// The empty tag is non-null, so this first fragment goes on the back stack; onKeyDown
		// relies on that entry count.
		addMiddleFragment(MainCardsFragment.newInstance(), "");
		// The action bar stays fixed while the content slides, and the menu opens from the left by
		// dragging in the margin.
		setSlidingActionBarEnabled(false);
		slidingMenu = this.getSlidingMenu();
		slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		slidingMenu.setShadowDrawable(R.drawable.shadow);
		slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		slidingMenu.setFadeDegree(0.35f);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		slidingMenu.setMode(SlidingMenu.LEFT);
		setBehindContentView(R.layout.left_drawer_frame);
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.left_frame, new LeftDrawerFragment())
				.commit();

		// The first-run flag defaults to true, so a missing preference counts as a first launch.
		final SharedPreferences shPreferences = PreferenceManager
				.getDefaultSharedPreferences(this
						.getApplicationContext());
		mFirstRun = shPreferences
				.getBoolean(OobActivity.FIRST_RUN, true);

		if (savedInstanceState != null) {
			mGoToPersonalData = savedInstanceState
					.getBoolean(MainCardsActivity.GO_TO_PERSONAL_DATA_KEY);
		}
		DBAdapter dbAdapter = DBAdapter.getDbAdapter(this);
		Cursor fetchAnyData = dbAdapter.fetchAllContactData();

		// With no contact rows, no earlier redirect and not a first run, MainViewActivity is
		// opened; otherwise a first run opens the tutorial for a result. For example, a fresh
		// install with an empty database takes the tutorial branch because mFirstRun is true, and
		// the personal-data step waits for onActivityResult.
		if (!fetchAnyData.moveToFirst() && !mGoToPersonalData && !mFirstRun) {
			mGoToPersonalData = true;
			Intent mainViewIntent = new Intent(this, MainViewActivity.class);
			startActivity(mainViewIntent);
		}
		else if (mFirstRun){
			Intent intent = new Intent(this.getApplicationContext(),
					OobActivity.class);
			intent.putExtra(OobActivity.START_OOB_AS_HELP_KEY, false);
			startActivityForResult(intent, REQUEST_OOB_ACTIVITY);			
		}
		fetchAnyData.close();

		// Only free users load the banner; for premium users adView stays null.
		if (!Verify.isPremiumEnabled(this.getApplicationContext())) {
			adView = (AdView) findViewById(R.id.adViewMyCards);
			AdRequest adRequest = new AdRequest();
			adView.loadAd(adRequest);
		}

	}

	/**
	 * Replaces whatever is in index_frame. A non-null tag, even an empty one, adds the transaction
	 * to the back stack, while null would not.
	 */
	private void addMiddleFragment(SherlockFragment fragment,
			String tagAddToBackStack) {
		FragmentTransaction tr = getSupportFragmentManager()
				.beginTransaction();
		tr.replace(R.id.index_frame, fragment);
		if (tagAddToBackStack != null) {
			tr.addToBackStack(tagAddToBackStack);
		}
		tr.commit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// With exactly one back-stack entry, the initial cards fragment, Back finishes the
		// activity instead of popping that entry, which would leave index_frame empty; the event
		// still goes to super.
		if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
			if (KeyEvent.KEYCODE_BACK == keyCode) {
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// The picked contact's URI is passed to ImportFromAddressBook as a string extra.
			case REQUEST_PICK_CONTACT:
				Uri contactUri = data.getData();
				Intent myIntent = new Intent(this.getApplicationContext(),
						ImportFromAddressBook.class);
				myIntent.putExtra("contact_uri", contactUri.toString());
				startActivity(myIntent);
				break;
			// After the tutorial completes, an empty contact table opens
			// PersonalDataActivityPresentation marked as a first run; mGoToPersonalData stops a
			// second launch.
			case REQUEST_OOB_ACTIVITY:
				final DBAdapter dbAdapter = DBAdapter
						.getDbAdapter(this);
				Cursor fetchAnyData = dbAdapter
						.fetchAllContactData();
				if (!fetchAnyData.moveToFirst() && !mGoToPersonalData) {
					mGoToPersonalData = true;

					Intent intent = new Intent(this, PersonalDataActivityPresentation.class);
					intent.putExtra("sbc_app_first_run", true);
					startActivity(intent);
				}
				fetchAnyData.close();
				break;
			}
		} else {
			// Leaving the tutorial without RESULT_OK, for example by Back, which OobActivity
			// reports as RESULT_CANCELED, closes the home screen too.
			switch (requestCode) {
			case REQUEST_OOB_ACTIVITY:
				finish();
				break;
			}

		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(MainCardsActivity.GO_TO_PERSONAL_DATA_KEY,
				mGoToPersonalData);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with addTimeForegroundArrayList in onStart to record when the screen leaves the
		// foreground.
		FlurryHelper.addTimeStoppedArrayList();
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryHelper.startSession(this);
		FlurryHelper.logEvent("Home screen", true);
		FlurryHelper.addTimeForegroundArrayList();
	}

	@Override
	protected void onStop() {
		// The timed "Home screen" event opened in onStart is ended before the session closes.
		FlurryHelper.endTimedEvent("Home screen");
		FlurryHelper.endSession(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (adView != null) {
			// Releases the banner; adView is null for premium users.
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls return the newest one.
		this.setIntent(intent);
	}

	private SlidingMenu slidingMenu;
	/**
	 * Shared by both action bar images; toggle opens or closes the sliding menu.
	 */
	View.OnClickListener actionbarOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.actionBarLeft:
				toggle();
                break;
			case R.id.actionBarAddCard:
				startAddProfileActivity();
                break;
			default:
				break;
			}
			
		}
	};	 
	/**
	 * Start the create profile activity, but check if more than one active
	 * profile exists. If so do not allow user to create/activate more profiles
	 * if premium is not enabled
	 */
	private void startAddProfileActivity() {
		// Starts as allowed; only a free user with two or more profiles is blocked. For example,
		// with 2 profiles stored, count >= 2 holds, so CreateProfileActivity is not started and
		// either the dialog or a toast appears.
		boolean startAddProfileActivity = true;

		if (!mIsPremiumEnabled) {
			final DBAdapter dbAdapter = DBAdapter
					.getDbAdapter(this.getApplicationContext());
			final Cursor cursor = dbAdapter.fetchAllProfiles();
			final int count = cursor.getCount();
			if (count >= 2) {
				startAddProfileActivity = false;
				final SharedPreferences shPreferences = PreferenceManager
						.getDefaultSharedPreferences(this
								.getApplicationContext());
				// The dialog is shown under a tag equal to this preference key, so the dialog
				// callbacks can write false under that tag, and later attempts then show only the
				// toast.
				final boolean showDialog = shPreferences.getBoolean(
						"show_unpaid_dialog_cards", true);
				if (showDialog) {
					FragmentManager fm = getSupportFragmentManager();
					AlertDialogUnpaidFragment.newInstance(
							getResources().getString(
									R.string.dialog_unpaid_title),
							getResources().getString(
									R.string.dialog_unpaid_msg),
							getResources().getString(
									R.string.dialog_unpaid_cb_msg)).show(fm,
							"show_unpaid_dialog_cards");
				} else {
					Toast.makeText(this, R.string.toast_unpaid,
							Toast.LENGTH_SHORT).show();
				}

			}
		}
		if (startAddProfileActivity) {
			final Intent intent = new Intent(this.getApplicationContext(),
					CreateProfileActivity.class);
			startActivityForResult(intent, REQUEST_CODE_PROFILE_ADD);
		}

	}

	/**
	 * Called by the unpaid dialog. A checked box writes false under the dialog's tag, which
	 * startAddProfileActivity reads as its preference key. The store-app link is tried first; if
	 * starting it throws, for instance because no app handles it, the web store listing opens
	 * instead.
	 */
	@Override
	public void onGoToPlayStore(boolean cbChecked, String tag) {

		if (cbChecked) {
			SharedPreferences shPreferences = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = shPreferences.edit();
			editor.putBoolean(tag, false);
			editor.commit();
		}
		try {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=com.deploy.sbckey")));
		} catch (Exception e) {
			startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id=com.deploy.sbckey")));
		}

	}

	/**
	 * Applies the same checkbox handling as onGoToPlayStore but stays in the app; the profile is
	 * still not created.
	 */
	@Override
	public void onOkPressed(boolean cbChecked, String tag) {
		if (cbChecked) {
			SharedPreferences shPreferences = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = shPreferences.edit();
			editor.putBoolean(tag, false);
			editor.commit();
		}
	}
}
