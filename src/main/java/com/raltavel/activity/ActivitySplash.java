/*
 * Shows a title-less splash screen, then opens MainCardsActivity and closes itself. Each resume
 * starts a fresh SplashTimeout that sleeps on a background thread and then calls startMainActivity
 * on the UI thread. Each pause cancels that wait, so leaving the screen stops the jump and coming
 * back restarts the full wait.
 */
package com.raltavel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;

public class ActivitySplash extends Activity {

	// The running wait; cancelled on pause, and a new one starts on resume.
	private SplashTimeout mSplashTimeout;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Has to come before setContentView, because window features can't be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_splash);

	}

	@Override
	public void onResume() {

		super.onResume();

		mSplashTimeout = new SplashTimeout(2000); // time out of
													// two seconds

		mSplashTimeout.execute();

	}

	@Override
	public void onPause() {

		super.onPause();

		// cancel(true) interrupts the sleep, and a cancelled AsyncTask skips onPostExecute, so the
		// main screen never opens while the splash is hidden.
		mSplashTimeout.cancel(true);

	}

	/**
	 * finish() removes the splash from the back stack, so Back from the main screen does not
	 * return here.
	 */
	private void startMainActivity() {

		// creates an intent to open the main activity

		Intent mainActivityIntent = new Intent(this, MainCardsActivity.class);

		// starts the main activity

		startActivity(mainActivityIntent);

		// closes this activity

		finish();

	}

	/*
	 * SplashTimeout implements AsyncTask. It is a sub class because it will
	 * only be used with ActivitySplash
	 */
	private class SplashTimeout extends AsyncTask<String, Void, Boolean> {

		private int timeOut;

		// class constructor

		SplashTimeout(int timeOut) {

			this.timeOut = timeOut;

		}

		// Executes on a background thread created by the AsyncTask class.
		// It can't pass information directly to the UI thread, which is called
		// by onPostExecute. However, it can pass information to
		// onPostExecute()
		@Override
		protected Boolean doInBackground(String... data) {

			try {

				Thread.sleep(timeOut);

			} catch (InterruptedException ie) {

				ie.printStackTrace();

			}

			// boolean value will be passed to onPostExecute()
			return true;

		}

		// starts the main activity once the timeout has elapsed
		protected void onPostExecute(Boolean result) {

			startMainActivity();

		}

	}

}
