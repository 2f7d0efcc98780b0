/*
 * Lets the user edit three text preferences from custom_signature_preference: subject_text,
 * body_text and signature_text. Each summary shows the stored value, or a resource hint when
 * nothing is saved yet, and a change listener copies every new value into its summary.
 */
package com.raltavel.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.raltavel.util.FlurryHelper;
import com.raltavel.util.Verify;

public class CustomSignaturePreferenceActivity extends PreferenceActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.custom_signature_preference);

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		EditTextPreference editTextPreference = (EditTextPreference) findPreference("subject_text");
		editTextPreference.setKey("subject_text");

		// Before the first edit nothing is stored, so the summary shows the resource hint string.
		editTextPreference.setSummary(sharedPreferences.getString("subject_text",
				getString(R.string.edittext_custom_signature_preference_subject_summary)));

		handleChanges(editTextPreference);
		
		
		editTextPreference = (EditTextPreference) findPreference("body_text");
		editTextPreference.setKey("body_text");

		editTextPreference.setSummary(sharedPreferences.getString("body_text",
				getString(R.string.edittext_custom_signature_preference_body_summary)));

		handleChanges(editTextPreference);
		
		editTextPreference = (EditTextPreference) findPreference("signature_text");
		editTextPreference.setKey("signature_text");

		editTextPreference.setSummary(sharedPreferences.getString("signature_text",
				getString(R.string.edittext_custom_signature_preference_signature_summary)));

		handleChanges(editTextPreference);
	}

	private void handleChanges(final EditTextPreference pref) {
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference mPref,
					Object newValue) {
				// EditTextPreference does not refresh its summary on its own, so it is updated
				// here; returning true lets the framework save newValue.
				pref.setSummary(newValue.toString());

				return true;
			}
		});
		
		
	}
	/*
	 * onPause (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()... Also updates the widgets so
	 * they reflect the changes
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Verify.updateAppWidgets(getApplicationContext());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		FlurryHelper.startSession(this);
		// Passing true starts a timed event, which onStop closes with endTimedEvent before the
		// session ends.
		FlurryHelper.logEvent("custom signature preferences", true);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		FlurryHelper.endTimedEvent("custom signature preferences");
		FlurryHelper.endSession(this);		
		super.onStop();
	}

	
	
}
