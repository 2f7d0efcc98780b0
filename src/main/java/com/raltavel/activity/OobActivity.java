/*
 * Runs the first-run tutorial: a ViewPager of four OobFragment pages with a line indicator, and a
 * start button that appears only on the last page. The result defaults to RESULT_CANCELED.
 * Pressing start clears the FIRST_RUN preference and returns RESULT_OK, and MainCardsActivity uses
 * that result to continue, or finishes on a cancel. When launched as help, the start button is
 * removed and the action bar's up button returns RESULT_OK, leaving FIRST_RUN untouched.
 */
package com.raltavel.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.raltavel.fragment.OobFragment;
import com.raltavel.util.FlurryHelper;
import com.viewpagerindicator.LinePageIndicator;

public class OobActivity extends SherlockFragmentActivity implements
		ViewPager.OnPageChangeListener {

	OobPagerAdapter mPagerAdapter;

	ViewPager mViewPager;

	/**
	 * Index of the last selected page; -1 until the first page change.
	 */
	private int mCurrentPage = -1;
	
	/**
	 * Preference key read by MainCardsActivity; a value of true, or no value, means the tutorial
	 * has not been finished.
	 */
	public static final String FIRST_RUN = "sbc_first_run_key";
	/**
	 * Intent extra; when true, the start button is hidden and the up button is enabled.
	 */
	public static final String START_OOB_AS_HELP_KEY = "oob_as_help_key";

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final boolean startAsHelp = getIntent().getBooleanExtra(START_OOB_AS_HELP_KEY, false);
		setContentView(R.layout.oob_activity);
		mViewPager = (ViewPager) findViewById(R.id.oob_viewpager);
		mPagerAdapter = new OobPagerAdapter(this.getApplicationContext(), getSupportFragmentManager());
		mViewPager.setAdapter(mPagerAdapter);
		LinePageIndicator lpi = (LinePageIndicator) findViewById(R.id.oob_pagerindicator);
		// Each indicator line is a quarter of the screen width, for example 180 px on a 720 px
		// display.
		lpi.setLineWidth(getWindowManager().getDefaultDisplay().getWidth() / 4);
		lpi.setViewPager(mViewPager);
		lpi.setOnPageChangeListener(this);
		Button startButton = (Button) findViewById(R.id.oob_start_button);
		// Hidden but still laid out until the last page. In help mode it becomes GONE, and
		// onPageSelected never undoes that.
		startButton.setVisibility(View.INVISIBLE);
		if (startAsHelp) {
			startButton.setVisibility(View.GONE);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		// Default result, so leaving by Back reports a cancel.
		setResult(RESULT_CANCELED);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {


	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {


	}

	@Override
	public void onPageSelected(int position) {
		mCurrentPage = position;
		// Page indices run from 0 to 3, so only the fourth page passes this check; a GONE button
		// stays gone.
		if (mCurrentPage > 2) {
			Button startButton = (Button) findViewById(R.id.oob_start_button);			
			if (startButton.getVisibility() != Button.GONE) {
				startButton.setVisibility(View.VISIBLE);
			}			
			startButton.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					// commit writes synchronously, so the flag is stored before finish hands
					// control back to MainCardsActivity.
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean(OobActivity.FIRST_RUN, false);
					editor.commit();
					setResult(RESULT_OK);
					finish();
				}
			});
		}
		
	}
	
    /**
	 * Send startSession
	 */
	@Override
	protected void onStart() {
		super.onStart();
		FlurryHelper.startSession(this);
		FlurryHelper.logEvent("Out of box experience", true);
	}

	/**
	 * Send endSession
	 */
	@Override
	protected void onStop() {
		FlurryHelper.endTimedEvent("Out of box experience");
		FlurryHelper.endSession(this);
		super.onStop();
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        // app icon in action bar clicked; go home
	        Intent returnIntent = new Intent();
	        returnIntent.putExtra("result",true);
	        setResult(RESULT_OK,returnIntent);
	        finish();
	        break;
	    default:
	        break;
	    }

	    return true;
	}


	public static class OobPagerAdapter extends FragmentPagerAdapter {
		
		/**
		 * Maps page index to frame number: position 0 shows frame 1 and position 3 shows frame 4,
		 * and the array length sets the page count.
		 */
		private int[] oobFrames = { 1, 2, 3, 4 };

		public OobPagerAdapter(Context context, FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return OobFragment.newInstance(oobFrames[position]);
		}

		@Override
		public int getCount() {
			return oobFrames.length;
		}


	}

}
