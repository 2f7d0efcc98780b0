/*
 * Turns a shared contact card into a plain-text email draft and then closes, with no screen of its
 * own. The card comes from the EXTRA_STREAM URI: content URIs are read through the content
 * resolver, and any other URI is read as a file after resolveSharedFile checks it.
 * VCardToText.process converts the card, and the custom subject, body and signature from
 * preferences are added. Free users also get a footer, and an email chooser is opened. If the
 * conversion returns null, a failure toast is shown instead.
 */
package com.raltavel.activity;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.raltavel.util.FlurryHelper;
import com.raltavel.util.VCardToText;
import com.raltavel.util.Verify;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class PlainMailShareActivity extends SherlockFragmentActivity {

	public static final String m_Tag = "PlainMailShareActivity";

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		final Bundle extras = intent.getExtras();

		if (extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {
			// Stays empty when the URI is null or reading fails before any line.
			String vCardString = new String();
			final Uri vCardUri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
			if (vCardUri != null) {
				BufferedReader input = null;
				final StringBuilder sb = new StringBuilder();
				try {
					// Contact apps share a content stream; a file stream is read only outside this app's data
					input = new BufferedReader(new InputStreamReader(ContentResolver.SCHEME_CONTENT.equals(vCardUri.getScheme())
							? getContentResolver().openInputStream(vCardUri) : new FileInputStream(resolveSharedFile(vCardUri))));
					String line;
					while ((line = input.readLine()) != null) {
						// readLine strips line endings, so lines are rejoined with CRLF, the vCard
						// line separator.
						sb.append(line).append("\r\n");
					}
				} catch (final FileNotFoundException e) {
					// Also reached when resolveSharedFile rejects a path inside the app's data
					// directory; nothing has been read, so the text stays empty.
					Log.e("MAIL", "Exception: " + e.getMessage(), e);
				} catch (final IOException e) {
					Log.e("MAIL", "Exception: " + e.getMessage(), e);
				} finally {
					// Whatever was read before an error is kept, so a partial card is still passed
					// to the converter.
					vCardString = sb.toString();
					if (input != null) {
						try {
							input.close();
						} catch (IOException e) {
							Log.e("MAIL", "Exception: " + e.getMessage(), e);
						}
					}
				}
			}

			String subject = new String();
			String body = new String();
			String signature = new String();
			// Created with empty text and shown only on failure.
			Toast toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
			String plainMailMessage = VCardToText.process(vCardString);
			if (plainMailMessage != null) {
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
				if (sharedPreferences.getBoolean("custom_signature_settings", false)) {
					subject = sharedPreferences.getString("subject_text", "");
					// A blank line separates the body and the signature from the card text; for
					// example, body "Hi" gives "Hi\r\n\r\n" + card + "\r\n\r\n" + signature.
					body = sharedPreferences.getString("body_text", "") + "\r\n\r\n";
					signature = "\r\n\r\n" + sharedPreferences.getString("signature_text", "");
				}
				// Check if premiumversion is active. If Premiumversion is not active, add the following text to mms and sms.
				if (!Verify.isPremiumEnabled(this.getApplicationContext())) {
					// Free users get the footer after one more blank line, following the
					// signature.
					String footer = getString(R.string.footer_mms_sms_email);
					plainMailMessage = body + plainMailMessage + signature + "\r\n" + "\r\n" + footer;
				}
				else {
					plainMailMessage = body + plainMailMessage + signature;
				}

				// The mailto URI has an empty address, so the user fills in the recipient; the
				// subject is empty unless custom settings are on.
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				emailIntent.putExtra(Intent.EXTRA_TEXT, plainMailMessage);
				startActivity(Intent.createChooser(emailIntent, "Send plain email..."));
			}
			else {
				toast.setText(R.string.sms_fail);
				toast.show();
			}
		}

		// Runs on every path, including when no stream extra was sent.
		finish();
	}

	/**
	 * Resolves the shared stream to a file outside this application's data directory
	 */
	private File resolveSharedFile(Uri uri) throws IOException {
		// The canonical form resolves ".." segments and symbolic links before the comparison. With
		// a data directory of /d/app, both /d/app and /d/app/files/card are rejected, while
		// /d/application/card passes because the separator is added to the prefix.
		File file = new File(uri.getPath()).getCanonicalFile();
		String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
		if (file.getPath().equals(dataDir)
				|| file.getPath().startsWith(dataDir + File.separator)) {
			throw new FileNotFoundException(file.getPath());
		}
		return file;
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryHelper.startSession(this);
		// Unlike the other screens, this event is not timed, so onStop only ends the session.
		FlurryHelper.logEvent("Share via plain mail");
		FlurryHelper.addTimeForegroundArrayList();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with addTimeForegroundArrayList in onStart to record when the screen leaves the
		// foreground.
		FlurryHelper.addTimeStoppedArrayList();
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryHelper.endSession(this);
	}
}
