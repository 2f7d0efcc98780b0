/*
 * Lists the stored profiles as swipeable rows and opens a profile in MainViewActivity when its row
 * is tapped. Profile ids and names are read from the database into two parallel lists that feed a
 * MyCardsListVewAdapter. The list is rebuilt in onCreateView and again on every onResume, so
 * returning from another screen shows current data. On API 11 and later the list also supports
 * multiple selection, with a counter in the action mode title, and when NFC hardware exists a push
 * message callback is registered for the activity.
 */
package com.raltavel.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.database.Cursor;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.actionbarsherlock.app.SherlockFragment;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.fortysevendeg.swipelistview.SwipeListViewListener;
import com.raltavel.activity.MainViewActivity;
import com.raltavel.activity.R;
import com.raltavel.data.DBAdapter;
import com.raltavel.data.MyCardsListVewAdapter;
import com.raltavel.util.Logger;
import com.raltavel.util.Verify;

import java.util.ArrayList;

public class MainCardsFragment extends SherlockFragment {

	/**
	 * Read once in onCreate through Verify.isPremiumEnabled, so a change made while this fragment
	 * exists is not seen until it is created again.
	 */
	private boolean mIsPremiumEnabled;

	private static final int REQUEST_CODE_PROFILE_ADD = 5001;
	private MyCardsListVewAdapter myCardsListVewAdapter;
	
	private SwipeListView myCardsListView;
	
	public static MainCardsFragment newInstance() {
		return new MainCardsFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mIsPremiumEnabled = Verify.isPremiumEnabled(getSherlockActivity());
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public View onCreateView(LayoutInflater inflater, ViewGroup container,		Bundle savedInstanceState) {

		// inflate correct view
		View view = inflater.inflate(R.layout.main_cards_fragment_layout, container, false);

		getSherlockActivity().getSupportActionBar();
		
        myCardsListView = (SwipeListView) view.findViewById(R.id.listViewMyCards);
		myCardsListView.setSwipeListViewListener(swipeListViewListener);
		// CHOICE_MODE_MULTIPLE_MODAL and MultiChoiceModeListener exist only from API 11 on, hence
		// both version checks.
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			myCardsListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		}
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			myCardsListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
				@Override
				public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
					// The title shows the running count of selected rows, for example "Selected
					// (3)".
					mode.setTitle("Selected (" + myCardsListView.getCountSelected() + ")");
				}

				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					item.getItemId();
					return false;
				}

				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					return false;
				}

				@Override
				public void onDestroyActionMode(ActionMode mode) {
					// Clears the rows' checked states when the action mode ends, so the next
					// selection starts empty.
					myCardsListView.unselectedChoiceStates();
				}

				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					return false;
				}
				});
			
			// This listener is registered inside the API 11 block, so on older versions no tap
			// handler is set here.
			myCardsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View v, int arg2,long arg3) {
					Logger.d("", "MyCardsListVewAdapter MyCardsListVewAdapter");
				
					// The row view's tag must hold the profile id as a Long, and the cast unboxes
					// it.
					long profileId = (Long) v.getTag();
					Intent mainViewActivityIntent = new Intent(getActivity().getApplicationContext(),MainViewActivity.class);
					mainViewActivityIntent.putExtra(
							"profile_id_from_oob_activity", profileId);
					getActivity().startActivity(mainViewActivityIntent);
				}
				
				});
		}

		prepareDataForAdapter();
		myCardsListView.setAdapter(myCardsListVewAdapter);
		initialListSetup();
		
		if (Verify.isNfcPresent(getActivity().getApplicationContext())) {
			// Check for available NFC Adapter
			NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity()	.getApplicationContext());
			nfcAdapter.setNdefPushMessageCallback(
					new NfcAdapter.CreateNdefMessageCallback() {
					@SuppressLint("SimpleDateFormat")
					public NdefMessage createNdefMessage(NfcEvent event) {
						// Returning null from this callback means no NDEF message is offered when
						// a peer device is touched.
						return null;
					}
		          },
					getActivity());

					 
		}
				
 	return view;

	}
	
	/*
	 * Loads all profiles for the list adapter, skipping duplicate ids
	 */
	private void prepareDataForAdapter() {

		ArrayList<Long> profileIds = new ArrayList<Long>();
		ArrayList<String> titleList = new ArrayList<String>();
		DBAdapter dbAdapter = DBAdapter.getDbAdapter(getActivity());
		Cursor cursor = dbAdapter.fetchAllProfiles();
		while (cursor.moveToNext()) {
			// The id is read with getInt and widened to long. It is then boxed to Long for
			// contains, which compares by value.
			long profileId = cursor.getInt(cursor.getColumnIndex("_id"));
			// Keeps only the first row for each id, so the title and id lists stay index-aligned.
			// For example, rows (1,"A"), (2,"B"), (1,"C") give ids [1, 2] and titles ["A", "B"].
			if (!profileIds.contains(profileId)) {
				String title = cursor.getString(cursor
						.getColumnIndex("profile_name"));
				titleList.add(title);
				profileIds.add(profileId);
			}
		} 
		// The cursor can be closed here because the adapter receives the two lists, not the
		// cursor.
		cursor.close();
		myCardsListVewAdapter = new MyCardsListVewAdapter(getActivity(),profileIds, titleList);
		}
	
	@Override
	public void onResume() {		
		// Each resume replaces the adapter with a new one. On the first display this repeats the
		// work already done in onCreateView.
		prepareDataForAdapter();
		myCardsListView.setAdapter(myCardsListVewAdapter);
		super.onResume();
	}

	private void initialListSetup() {
		
		myCardsListView.setSwipeMode(3);
		myCardsListView.setSwipeActionLeft(SwipeListView.SWIPE_ACTION_REVEAL);

		// The reveal offsets are given in dp and converted with convertDpToPixel, so 250 dp on a
		// 320 dpi screen is 500 pixels.
		myCardsListView.setOffsetLeft(convertDpToPixel(250f));

		myCardsListView.setOffsetRight(convertDpToPixel(250f));
		myCardsListView.setAnimationTime(100);
		myCardsListView.setSwipeOpenOnLongPress(true);

	}

	/**
	 * Initialized at construction, so it already exists when onCreateView registers it. Every
	 * callback is empty, so swipes trigger no extra behaviour from this fragment.
	 */
	SwipeListViewListener swipeListViewListener = new BaseSwipeListViewListener() {
		@Override
		public void onOpened(int position, boolean toRight) {

		}

		@Override
		public void onClosed(int position, boolean fromRight) {

		}

		@Override
		public void onListChanged() {
		}

		@Override
		public void onMove(int position, float x) {

		}

		@Override
		public void onStartOpen(int position, int action, boolean right) {
		}

		@Override
		public void onStartClose(int position, boolean right) {
		}

		@Override
		public void onClickFrontView(int position) {

		}

		@Override
		public void onClickBackView(int position) {
			
			
			
		}

		@Override
		public void onDismiss(int[] reverseSortedPositions) {

			for (int position : reverseSortedPositions) {
				
			}

		}

	};

	public int convertDpToPixel(float dp) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Scales by densityDpi over the 160 dpi baseline, and the cast below truncates toward
		// zero. So 250 dp at 240 dpi gives 375 pixels, and 1.5 dp at 160 dpi gives 1.
		float px = dp * (metrics.densityDpi / 160f);
		return (int) px;
	}
}
