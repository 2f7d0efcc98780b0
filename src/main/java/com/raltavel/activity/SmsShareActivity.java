/*
 * Sends a shared contact card as an SMS. onCreate reads the vCard from the EXTRA_STREAM URI and
 * converts it to readable text with VCardToText. It wraps that text in the user's optional
 * subject, body and signature from preferences and, unless premium is enabled, a footer string. It
 * then hands the message to the default SMS app on API 19 and later, or to the older mms-sms
 * composer before that. It always finishes, so the activity has no screen of its own, and
 * analytics calls bracket its short lifecycle.
 */
package com.raltavel.activity;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.raltavel.util.FlurryHelper;
import com.raltavel.util.Logger;
import com.raltavel.util.VCardToText;
import com.raltavel.util.Verify;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

@SuppressWarnings("deprecation")
public class SmsShareActivity extends SherlockFragmentActivity {

	@SuppressWarnings("unused")
	public static final String m_Tag = "SmsShareActivity";

	/**
	 * On create
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Get the object and relative information from the intent
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {

			if (bundle.containsKey(Intent.EXTRA_STREAM)) {
				BufferedReader br = null;
				// Stays empty when the intent has no stream URI, so VCardToText.process is then
				// given an empty string.
				String vCard = new String();

				Uri uri = (Uri) bundle.getParcelable(Intent.EXTRA_STREAM);

				if (uri != null) {
					StringBuilder stringBuilder = new StringBuilder();
					try {
						// Contact apps share a content stream; a file stream is read only outside this app's data
						br = new BufferedReader(new InputStreamReader(ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
								? getContentResolver().openInputStream(uri) : new FileInputStream(resolveSharedFile(uri))));
						String line = null;

						while ((line = br.readLine()) != null) {
							// Unlike the QR screen, photo lines are kept here; VCardToText decides
							// what reaches the message.
							stringBuilder.append(line).append("\r\n");
						}

					} catch (FileNotFoundException e) {

						Log.e("SMS", "Exception: " + e.getMessage(), e);
					} catch (IOException e) {
						Log.e("SMS", "Exception: " + e.getMessage(), e);
					} finally {

						// Built in finally so that whatever was read before an error, possibly
						// nothing, is still passed on.
						vCard = stringBuilder.toString();

						if (br != null) {
							try {
								br.close();
							} catch (IOException e) {
								Log.e("SMS", "Exception: " + e.getMessage(), e);
							}
						}
					}
				}

				// Created blank; it is given text and shown only on the older-API success path or
				// on failure.
				Toast toast = Toast.makeText(getApplicationContext(),
						"", Toast.LENGTH_SHORT);

				String vCardDetails = VCardToText.process(vCard);

				// A null result means the card could not be turned into text, and a failure toast
				// is shown instead of an SMS.
				if (vCardDetails != null) {

					TelephonyManager manager = (TelephonyManager) SmsShareActivity.this
							.getSystemService(SmsShareActivity.this.TELEPHONY_SERVICE);
					int phoneType = manager.getPhoneType();
					Logger.d("phone_type", String.valueOf(phoneType));

					String data = new String();
					String subjectString = new String();
					String bodyString = new String();
					String signatureString = new String();

					SharedPreferences sharedPreferences = PreferenceManager
							.getDefaultSharedPreferences(this);

					// Worked example with the setting on and subject "S", body "B", signature "G":
					// the message is "S\r\n\r\nB\r\n\r\n", then the details, then "\r\n\r\nG".
					// With the setting off, all three parts stay empty.
					if (sharedPreferences.getBoolean(
							"custom_signature_settings", false)) {

						subjectString = sharedPreferences.getString(
								"subject_text", "");

						subjectString += "\r\n\r\n";

						bodyString = sharedPreferences
								.getString("body_text", "");

						bodyString += "\r\n\r\n";

						signatureString = "\r\n\r\n";
						signatureString += sharedPreferences.getString(
								"signature_text", "");

					}

					// Non-premium users get the footer after one more blank line.
					if (!Verify.isPremiumEnabled(getApplicationContext())) {
						
						data = subjectString + bodyString + vCardDetails + signatureString	+ "\r\n\r\n"	+ getString(R.string.footer_mms_sms_email);
						
					} else {
						
						data = subjectString + bodyString + vCardDetails + signatureString;
						
					}

					// A device reporting PHONE_TYPE_NONE gets a toast instead of a composer.
					if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
						// API 19 and later: the default SMS app is found through Telephony.Sms and
						// targeted with a plain-text ACTION_SEND.
						if (Build.VERSION.SDK_INT > 18) {

							// Need to set the package to be the default SMS app
							String defaultSmsPackageName = Telephony.Sms
									.getDefaultSmsPackage(this);

							// Create the intent
							Intent smsIntent = new Intent(Intent.ACTION_SEND);
							smsIntent.setType("text/plain");
							smsIntent.putExtra(Intent.EXTRA_TEXT, data);

							// Add in the default package if required
							if (defaultSmsPackageName != null) {
								smsIntent.setPackage(defaultSmsPackageName);
							}

							// Show the intent
							startActivity(smsIntent);

						} else {

							// Ready to compose the SMS
							Intent smsIntent = new Intent(
									Intent.ACTION_VIEW);
							// Older releases take the text through the "sms_body" extra of the
							// mms-sms composer; the success toast is shown once the composer is
							// started.
							smsIntent.putExtra("sms_body", data);
							smsIntent.setType("vnd.android-dir/mms-sms");

							startActivity(smsIntent);

							toast.setText(R.string.sms_success);
							toast.show();
						}

					} else {
						Toast.makeText(getApplicationContext(),
								"Your device is not able to send SMS", Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					toast.setText(R.string.sms_fail);
					toast.show();
				}
			}
		}

		// finish this activity
		finish();
	}

	/**
	 * Resolves the shared stream to a file outside this application's data directory
	 */
	private File resolveSharedFile(Uri uri) throws IOException {
		// Same check as on the QR screen: a canonical path equal to the data directory or under it
		// throws FileNotFoundException, which onCreate logs before processing an empty card.
		File file = new File(uri.getPath()).getCanonicalFile();
		String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
		if (file.getPath().equals(dataDir)
				|| file.getPath().startsWith(dataDir + File.separator)) {
			throw new FileNotFoundException(file.getPath());
		}
		return file;
	}

	/**
	 * Analytics - Starting a session
	 */
	@Override
	protected void onStart() {

		super.onStart();

		FlurryHelper.startSession(this);

		// A plain event, not timed, so onStop only ends the session.
		FlurryHelper.logEvent("Share via SMS");

		FlurryHelper.addTimeForegroundArrayList();
	}

	/**
	 * Analytics - pausing a session
	 */
	@Override
	protected void onPause() {

		super.onPause();
		// Paired with addTimeForegroundArrayList in onStart.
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
