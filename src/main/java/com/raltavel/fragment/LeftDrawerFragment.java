/*
 * Builds the navigation drawer as five rows, with this fragment as the click listener of each.
 * onClick opens a screen chosen by the clicked row's id: four rows start an activity directly, and
 * the friends row launches the system contact picker instead.
 */
package com.raltavel.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.raltavel.activity.CustomSignaturePreferenceActivity;
import com.raltavel.activity.InfoActivity;
import com.raltavel.activity.MainViewActivity;
import com.raltavel.activity.PersonalDataActivityPresentation;
import com.raltavel.activity.R;

public class LeftDrawerFragment extends SherlockFragment implements
		View.OnClickListener {

	/**
	 * Assigned in onCreateView. onClick identifies rows by view id, not by these references.
	 */
	LinearLayout linearLayoutMyData;
	LinearLayout linearLayoutShareCards;
	LinearLayout linearLayoutFriendsCards;
	LinearLayout linearLayoutInfo;
	LinearLayout linearLayoutSettings;
	
	private static final int REQUEST_PICK_CONTACT = 50505;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated without a parent, so the root layout's parameters are not taken from container.
		View view = inflater.inflate(R.layout.left_drawer_fragment_layout, null);
		linearLayoutMyData = (LinearLayout) view
				.findViewById(R.id.linearLayoutMyData);
		linearLayoutShareCards = (LinearLayout) view
				.findViewById(R.id.linearLayoutShareCards);
		linearLayoutFriendsCards = (LinearLayout) view
				.findViewById(R.id.linearLayoutFriendsCards);
		linearLayoutInfo = (LinearLayout) view
				.findViewById(R.id.linearLayoutInfo);
		linearLayoutSettings = (LinearLayout) view
				.findViewById(R.id.linearLayoutSettings);

		linearLayoutMyData.setOnClickListener(this);
		linearLayoutShareCards.setOnClickListener(this);
		linearLayoutFriendsCards.setOnClickListener(this);
		linearLayoutInfo.setOnClickListener(this);
		linearLayoutSettings.setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.linearLayoutMyData:
			// The intents are built with the application context but started through the fragment,
			// which launches them from the hosting activity.
			Intent personalData = new Intent(getActivity()
					.getApplicationContext(),
					PersonalDataActivityPresentation.class);
			startActivity(personalData);
			break;
		case R.id.linearLayoutShareCards:
			Intent mainViewActivity = new Intent(getActivity()
					.getApplicationContext(), MainViewActivity.class);
			startActivity(mainViewActivity);
			break;
		case R.id.linearLayoutFriendsCards:
			openAddressBook();
			break;
		case R.id.linearLayoutInfo:
			Intent help = new Intent(getActivity()
					.getApplicationContext(), InfoActivity.class);
			startActivity(help);
			break;
		case R.id.linearLayoutSettings:
			Intent i = new Intent(getActivity().getApplicationContext(),CustomSignaturePreferenceActivity.class);
			startActivity(i);
			break;

		default:
			break;
		}
	}

	protected void openAddressBook() {
		Intent pickContactIntent = new Intent(Intent.ACTION_PICK,
				ContactsContract.Contacts.CONTENT_URI);
		// Launched through the activity rather than the fragment, so the picked contact comes back
		// in the activity's onActivityResult with REQUEST_PICK_CONTACT as the request code. The
		// activity has to handle that code.
		getActivity().startActivityForResult(pickContactIntent, REQUEST_PICK_CONTACT);
	}

}
