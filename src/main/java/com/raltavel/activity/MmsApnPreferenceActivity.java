/*
 * Shows three editable MMS settings, the centre URL, proxy and port, whose stored keys carry the
 * current network operator id as a suffix, so each operator keeps its own values. Each preference
 * is rekeyed after inflation, its summary is loaded from the new key, and a change listener keeps
 * the summary in step with edits. Start and stop open and close a timed analytics event.
 */
package com.raltavel.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.raltavel.util.FlurryHelper;

public class MmsApnPreferenceActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.mms_apn_preference);

		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		// When getNetworkOperator returns null, the suffix is empty and the keys equal the base
		// keys from the XML.
		final TelephonyManager tm = (TelephonyManager) getSystemService("phone");
		final String networkOperatorId;
		if (tm.getNetworkOperator() != null){
			networkOperatorId = tm.getNetworkOperator();
		}else{
			networkOperatorId = "";
		}
		// Preference keys are made specific to the current network operator
		final EditTextPreference etp = (EditTextPreference)findPreference("sbc_mms_center_url_");
		// The key is changed before any value is read or written, so edits are stored under the
		// suffixed key; with operator id X the URL is stored as sbc_mms_center_url_X. An unset key
		// shows the no-value string as its summary.
		etp.setKey("sbc_mms_center_url_" + networkOperatorId);
		etp.setSummary(sharedPreferences.getString("sbc_mms_center_url_" + networkOperatorId, getString(R.string.mms_prefs_no_value)));
		handleChanges(etp);

		final EditTextPreference etp1 = (EditTextPreference)findPreference("sbc_mms_proxy_");
		etp1.setKey("sbc_mms_proxy_" + networkOperatorId);
		etp1.setSummary(sharedPreferences.getString("sbc_mms_proxy_" + networkOperatorId, getString(R.string.mms_prefs_no_value)));
		handleChanges(etp1);
		
		final EditTextPreference etp2 = (EditTextPreference)findPreference("sbc_mms_port_");
		etp2.setKey("sbc_mms_port_" + networkOperatorId);
		etp2.setSummary(sharedPreferences.getString("sbc_mms_port_" + networkOperatorId, getString(R.string.mms_prefs_no_value)));
		handleChanges(etp2);

	}
	
	/**
	 * Returning true accepts the new value so it is saved, and the summary shows that value at
	 * once instead of the text set in onCreate.
	 */
	private void handleChanges(final EditTextPreference etp){
		etp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				etp.setSummary(newValue.toString());
				return true;
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The timed event opened here is closed in onStop before the session ends.
		FlurryHelper.startSession(this);
		FlurryHelper.logEvent("MMS preferences", true);
	}

	@Override
	protected void onStop() {
		FlurryHelper.endTimedEvent("MMS preferences");
		FlurryHelper.endSession(this);
		super.onStop();
	}
}
