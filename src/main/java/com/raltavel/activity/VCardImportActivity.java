/*
 * Relays a shared vCard stream to ImportFromAddressBook, dropping intents marked with the
 * "shared_from_sbc" extra. It always finishes without showing anything, and the onStart, onPause
 * and onStop hooks record the import in analytics.
 */
package com.raltavel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.raltavel.util.FlurryHelper;

/**
 * Forwards a shared vCard stream to the import activity, ignoring shares
 * that came from this application
 */
@SuppressWarnings("deprecation")
public class VCardImportActivity extends SherlockFragmentActivity {

	public static final String m_Tag = "VCardImportActivity";

	/**
	 * on create
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			// Ignore our own shares, otherwise pass on the stream
			if (bundle.containsKey("shared_from_sbc")) {
				finish();
			} else if (bundle.containsKey(Intent.EXTRA_STREAM)) {
				Intent i = new Intent(getApplicationContext(), ImportFromAddressBook.class);
				// The cast picks the Parcelable overload of putExtra, since the type of
				// getParcelable's result is otherwise inferred.
				i.putExtra(Intent.EXTRA_STREAM, (Parcelable) bundle.getParcelable(Intent.EXTRA_STREAM));
				startActivity(i);
			}
		}

		// finish this activity
		this.finish();
	}

	/**
	 * Analytics - Starting a session
	 */
	@Override
	protected void onStart() {

		super.onStart();

		FlurryHelper.startSession(this);

		FlurryHelper.logEvent("vCard import");

		FlurryHelper.addTimeForegroundArrayList();
	}

	/**
	 * Analytics - pausing a session
	 */
	@Override
	protected void onPause() {

		super.onPause();
		FlurryHelper.addTimeStoppedArrayList();
	}

	/**
	 * Analytics - Ending a session
	 */
	@Override
	public void onStop() {

		super.onStop();
		FlurryHelper.endSession(this);
	}
}
