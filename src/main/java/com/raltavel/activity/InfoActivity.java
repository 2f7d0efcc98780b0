/*
 * Offers three help surfaces behind three buttons: the intro pages relaunched with a help flag, a
 * WebView dialog showing the bundled help asset, and the About dialog. The activity is the click
 * listener for all three and dispatches by view id. The up button simply finishes, which returns
 * to whatever screen launched it. An analytics session and a timed event are opened in onStart and
 * closed in onStop, so each visible period is logged as one timed event.
 */
package com.raltavel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.raltavel.fragment.AboutDialogFragment;
import com.raltavel.fragment.WebViewDialog;
import com.raltavel.util.FlurryHelper;

/**
 * The drawer's Info screen: the intro pages again in help mode, the bundled help page and the
 * About dialog.
 */
public class InfoActivity extends SherlockFragmentActivity implements View.OnClickListener {

	private static final String HELP_PAGE = "file:///android_asset/help.html";
	/**
	 * The tags name the dialog fragments in the fragment manager, which restores a shown dialog
	 * after recreation under the same tag.
	 */
	private static final String HELP_DIALOG_TAG = "help_dialog";
	private static final String ABOUT_DIALOG_TAG = "about_dialog";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_activity);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// All three buttons share this activity as their listener, so onClick must tell them apart
		// by id.
		findViewById(R.id.info_intro_button).setOnClickListener(this);
		findViewById(R.id.info_help_button).setOnClickListener(this);
		findViewById(R.id.info_about_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.info_intro_button: {
				// Help mode hides the intro's Start button; it leaves by Back or the up button.
				Intent intent = new Intent(this, OobActivity.class);
				intent.putExtra(OobActivity.START_OOB_AS_HELP_KEY, true);
				startActivity(intent);
				break;
			}
			case R.id.info_help_button:
				// The page is loaded from the app's assets folder. The title comes from resources,
				// so it follows the device language.
				WebViewDialog.newInstance(HELP_PAGE, getString(R.string.info_help)).show(getSupportFragmentManager(), HELP_DIALOG_TAG);
				break;
			case R.id.info_about_button:
				AboutDialogFragment.newInstance(getString(R.string.info_about)).show(getSupportFragmentManager(), ABOUT_DIALOG_TAG);
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// android.R.id.home is the action bar's up arrow, which onCreate enabled. finish() goes
		// back to the previous screen instead of building a new parent stack.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryHelper.startSession(this);
		FlurryHelper.logEvent(FlurryHelper.INFO_ACTIVITY, true);
	}

	@Override
	protected void onStop() {
		// Closed in the reverse of onStart's order, so the timed event ends before the session it
		// belongs to.
		FlurryHelper.endTimedEvent(FlurryHelper.INFO_ACTIVITY);
		FlurryHelper.endSession(this);
		super.onStop();
	}
}
