/*
 * Configures a home-screen widget for one stored profile; the widget host starts it with the
 * widget ID in its extras. onCreate picks the profile. With premium and no profiles, a
 * confirmation dialog leads to the main screen or quits; with one profile, prepareWidget runs at
 * once; with several, a single-choice list is shown. Without premium, the list holds only an
 * upgrade row that opens the store listing. prepareWidget links the widget to the profile in
 * shared preferences, builds RemoteViews with name, icon, launch and share intents, pushes them to
 * AppWidgetManager and returns RESULT_OK.
 */
package com.raltavel.activity;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.raltavel.data.DBAdapter;
import com.raltavel.data.ProfileData;
import com.raltavel.data.VCard;
import com.raltavel.fragment.ConfirmationDialogFragment;
import com.raltavel.util.BitmapTools;
import com.raltavel.util.FlurryHelper;
import com.raltavel.util.VCardSendIntentResolver;
import com.raltavel.util.Verify;

import java.io.File;

/**
 * Implements the dialog delegate so the no-profiles ConfirmationDialogFragment can report OK or
 * Cancel back to this activity.
 */
public class AppWidgetConfigActivity extends SherlockFragmentActivity implements ConfirmationDialogFragment.ConfirmationDialogFragmentDelegate {


    
	//This is the widget ID
    private int mWidgetId;
    //The appwidget manager
    private AppWidgetManager mAppWidgetManager;
    //The message shown in the widget dialog when premium is not enabled
    private static String PREMIUM_MASSAGE = "Update to premium to use widget";
    //The corner radius of the profile picture put on the widget
    private static final float WIDGET_ICON_EDGE_RADIUS = 4;
    //The size of the card picture put on the widget
    private static final int WIDGET_ICON_SIZE = 36;
    //The cursor the profile list's adapter uses, closed in onDestroy
    private Cursor mProfilesCursor;

    @Override
    protected void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
      	
    	DBAdapter dbAdapter = DBAdapter.getDbAdapter(AppWidgetConfigActivity.this); 
    	Cursor checkForProfilesCursor = null;

		// We have to set a result if the user press the back button,
		// and WidgetManager will call finish()
		setResult(RESULT_CANCELED);

		mAppWidgetManager = AppWidgetManager.getInstance(AppWidgetConfigActivity.this);
    	
    	if (Verify.isPremiumEnabled(AppWidgetConfigActivity.this)){
    		mWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
			 
    		//get the widget ID
    		Intent intent = getIntent();
    		Bundle extras = intent.getExtras();
    		if (extras != null) {
    			//If we can't get the the ID the we quit without any widget
    			mWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    		}else
    			finish();
    		
			/*
			 * Get an cursur with all the profiles in the table and check if
			 * there is onley one entry
			 */
			checkForProfilesCursor = dbAdapter.fetchAllProfiles();
			// No profiles means there is nothing to attach, so the dialog offers to open the app
			// instead of showing a list.
			if (checkForProfilesCursor.getCount() < 1) {
				FragmentManager fm = getSupportFragmentManager();
				DialogFragment dialog = ConfirmationDialogFragment
						.newInstance(
								getResources().getString(
										R.string.dialog_delete_title),
								getResources()
										.getString(
												R.string.dialog_config_widget_message));				
			dialog.getId();
			dialog.show(fm,"dialog");
			checkForProfilesCursor.close();
			// The dialog's buttons lead on; there is no profile list to pick from.
			setContentView(R.layout.widget_config);
			return;
			
			} else if (checkForProfilesCursor.getCount() == 1) {
				checkForProfilesCursor.moveToFirst();
				long profileId = checkForProfilesCursor
						.getLong(checkForProfilesCursor
								.getColumnIndex("_id"));
				checkForProfilesCursor.close();
				prepareWidget(profileId);
				return;
			}
			// Two or more profiles: the cursor stays open because the list adapter reads from it.
			mProfilesCursor = checkForProfilesCursor;

		} 
    	// Content
		setContentView(R.layout.widget_config);
    	
		// Reached with several profiles under premium, or for any non-premium user, in which case
		// the cursor is null and the list never reads it.
		createRegisterOrProfileDialog(checkForProfilesCursor);
    	
    }
    
	/**
	 * With premium, the list is bound to the profile_name column, and SimpleCursorAdapter passes
	 * each row's _id as the click id, which goes straight to prepareWidget. Without premium, the
	 * list holds one PREMIUM_MASSAGE row.
	 */
	private void createRegisterOrProfileDialog(Cursor checkForProfilesCursor) {
		AlertDialog.Builder builder = new AlertDialog.Builder(AppWidgetConfigActivity.this);
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.register_premium_dialog, null);
		builder.setView(view);

		ListView profileNamesListView = (ListView) view.findViewById(R.id.profile_names_list);
		TextView tvWidget = (TextView) view.findViewById(R.id.tv_widget_config);
		profileNamesListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		if (Verify.isPremiumEnabled(AppWidgetConfigActivity.this)) {
			tvWidget.setVisibility(View.VISIBLE);
			
			
			
			String[] from = { "profile_name" };
			int[] to = { android.R.id.text1 };
			SimpleCursorAdapter scAdapter = new SimpleCursorAdapter(this,
					android.R.layout.simple_list_item_single_choice,
					checkForProfilesCursor, from, to,
					SimpleCursorAdapter.FLAG_AUTO_REQUERY);
			profileNamesListView.setAdapter(scAdapter);

		} else {
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(AppWidgetConfigActivity.this,
					android.R.layout.simple_list_item_single_choice, new String[]{PREMIUM_MASSAGE});
			profileNamesListView.setAdapter(adapter);
		}

		// Hook a click event to a profile in the list view
		profileNamesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				CheckedTextView tmpChView = (CheckedTextView) view;
				// Register message
				if(tmpChView.getText().toString().equals(PREMIUM_MASSAGE)){

					// The market scheme opens the Play Store app; if nothing handles it,
					// startActivity throws and the web listing opens in a browser instead.
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.deploy.sbckey")));
					} catch (Exception e) {
						startActivity(new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("http://play.google.com/store/apps/details?id=com.deploy.sbckey")));
					}
					// Ending without setResult(RESULT_OK) keeps the earlier RESULT_CANCELED, so
					// the host does not add the widget.
					finish();
					
					// Profile click message
				} else
				
					prepareWidget(id);	
				
							
				
			}
		});

		// Back, or a touch outside the dialog, cancels it and ends the activity with
		// RESULT_CANCELED.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});

		builder.setNegativeButton(R.string.dialog_button_cancel,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						finish();
					}
				});

		builder.show();

	}

	/**
	 * Generate the vCard of the profile and save it to a file
	 * @param widgetId
	 * @param profileId
	 * @return the path of the saved vCard file
	 */
	private String prepareWidgetVCard(int widgetId, long profileId) {

		String picturePath = null;

		DBAdapter dbAdapter = DBAdapter
				.getDbAdapter(getApplicationContext());

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		// The picture goes into the vCard only when the preference profile_id_<profileId> is true;
		// the path itself comes from the single profile_picture_key preference.
		boolean picturePresent = prefs.getBoolean("profile_id_"
				+ profileId, false);

		if (picturePresent) {
			picturePath = prefs.getString("profile_picture_key",
					null);
		}

		String vCard = VCard.generateVCard(dbAdapter, profileId, picturePath);

		// Add save the vCard to file
		String contactName = dbAdapter.fetchName();
		// The returned path may be null, in which case prepareWidget builds the widget without a
		// share intent.
		return VCard.saveToFile(vCard, contactName, widgetId, AppWidgetConfigActivity.this);
	}
	
    /**
     * Do the preparations for makeing the widget view
     * @param profileId
     */
	private void prepareWidget(long profileId){
		
		DBAdapter dbAdapter = DBAdapter.getDbAdapter(this);
		
		// Fetch the selected profile
		Cursor cursor = dbAdapter.fetchProfileById(profileId);
			// Only a profile that still has a database row can be attached; if there is none, the
			// activity ends with RESULT_CANCELED.
			if (!cursor.moveToFirst()){
				cursor.close();
				finish();
				return;
			}
			
			String profileName = cursor.getString(cursor
					.getColumnIndex("profile_name"));
			cursor.close();

		// We will also update the id of the profile attached to the
		// widget id in the preferences. If we don't, the actual
		// widget won't be updated.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor edit = prefs.edit();

		// For example, widget 17 showing profile 3 stores sbc_profile_widget_id_17 = 3.
		edit.putLong("sbc_profile_widget_id_"
				+ mWidgetId, profileId);
		// Make sure we write now!
		edit.commit();
			
			// The Intent will be used to start the MainViewActivity with
			// a special extra: pass the profile id
			Intent intent = new Intent(getApplicationContext(),
					MainViewActivity.class);
			// Every widget's launcher uses request code 0, and PendingIntent matching ignores
			// extras. The random action set below is therefore what keeps two widgets' launchers
			// apart, so FLAG_UPDATE_CURRENT cannot overwrite another widget's profile id.
			intent.putExtra("profile_id_from_oob_activity", profileId);
			intent.putExtra("ran_from_widget", true);
			
			// Set the action as the random number to be sure that we have 
			// a new Intent
			intent.setAction("" + Math.random());
			
			// FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent

			PendingIntent pendingLauncher = PendingIntent.getActivity(
					getApplicationContext(), 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.widget_layout);
			remoteViews.setTextViewText(R.id.widget_text_profile, profileName);
			remoteViews.setOnClickPendingIntent(R.id.widget_profile_layout, pendingLauncher);
			
			String imagePath = ProfileData.getProfilePicturePath(getApplicationContext(), profileId);
			// With no picture file, widget_icon is left as the layout defines it; otherwise the
			// image is decoded at the target pixel size and its corners are rounded.
			if (imagePath != null) {
				File imageFile = new File(imagePath);
				if (imageFile.exists()){
					float density = BitmapTools.getDisplayDensity(this);				
					Bitmap widgetIconBitmap = BitmapTools.decodeBitmapFromUri(Uri.parse(imagePath), true, (int)(WIDGET_ICON_SIZE*density), (int)(WIDGET_ICON_SIZE*density));
					widgetIconBitmap = BitmapTools.applyRoundedEdges(widgetIconBitmap, WIDGET_ICON_EDGE_RADIUS*density);
					remoteViews.setImageViewBitmap(R.id.widget_icon, widgetIconBitmap);
				}
			}
			
			// Prepare the vCard
			String vcardPath = prepareWidgetVCard(mWidgetId, profileId);
			// The share button is wired only when the vCard file exists and some app can receive
			// it; otherwise the widget offers just the launcher.
			if (vcardPath != null) {
				File contactFile = new File(vcardPath);
				if (contactFile.exists()) {
					Uri uri = Uri.fromFile(contactFile);		
					
					// Allow the user to select the application to use for the sharing
					Intent sendIntent = VCardSendIntentResolver.getActivityList(
														getString(R.string.msg_new_contact_subject, dbAdapter.fetchName()), 
														getString(R.string.msg_new_contact_body),
														uri, 
														getApplicationContext());
						
					
					if (sendIntent != null){

	                    FlurryHelper.logEvent("Card shared");

						// Create a "Share" button using pending Intent so we can set the text to share
						
						PendingIntent pendingChooser = PendingIntent.getActivity(
								getApplicationContext(), mWidgetId, sendIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);

						// Prepare the button for sharing
					    remoteViews.setBoolean(R.id.widget_share, "setEnabled", true);		
						// The share PendingIntent uses mWidgetId as its request code, so each
						// widget keeps its own vCard attachment; widgets 5 and 6 never overwrite
						// each other.
						remoteViews.setOnClickPendingIntent(R.id.widget_share, pendingChooser);

						Verify.updateAppWidgets(getApplicationContext());
						
					} else
						Toast.makeText(getApplicationContext(),
								R.string.no_share_activity, Toast.LENGTH_SHORT)
								.show();
				}
				
			}
			
			// Update the widget
			
			mAppWidgetManager.updateAppWidget(mWidgetId, remoteViews);
			
			// The host adds the widget only when the result is RESULT_OK and carries this same
			// widget ID.
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					mWidgetId);
			
			setResult(RESULT_OK, resultValue);
			
			finish();
			
			
		
		}

	@Override
	public void onOkPressed(String tag) {
		
		// Opens the main cards screen. The result is still RESULT_CANCELED, so no widget is added.
		Intent startAppIntent = new Intent(getApplicationContext(), MainCardsActivity.class);
		startActivity(startAppIntent);
		finish();
	}

	@Override
	public void onCancelPressed(String tag) {
		finish();
		
	}

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        FlurryHelper.startSession(this);
        // Starts a timed event that onStop ends; onPause and onStart record stopped and foreground
        // times in between.
        FlurryHelper.logEvent("Widget Configurator", true);
        FlurryHelper.addTimeForegroundArrayList();
}
 
    /* 
     * (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onPause()
     */
@Override
protected void onPause() {
	FlurryHelper.addTimeStoppedArrayList();
	super.onPause();
}
 
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
    	FlurryHelper.endTimedEvent("Widget Configurator");
        FlurryHelper.endSession(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (mProfilesCursor != null) {
            mProfilesCursor.close();
        }
        super.onDestroy();
    }
}
