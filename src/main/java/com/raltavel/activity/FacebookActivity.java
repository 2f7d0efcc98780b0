/*
 * Lets the user sign in to Facebook and browse thumbnails of their profile album, and keeps that
 * album cached on external storage between launches. Session changes reach the activity in two
 * ways: through m_SessionCallback, or by being checked again in onResumeFragments. Either way they
 * decide whether the login or the gallery fragment is shown and whether a refresh starts. A
 * refresh is a chain of asynchronous Graph requests: the user's id, then their albums, then the
 * photos of the first profile album, whose thumbnails AlbumThumbnailsDownloader fetches in the
 * background and hands to the gallery fragment. m_SessionActive and m_UpdatingGallery set the
 * options menu state through updateRefresh, and every step that ends a refresh has to clear
 * m_UpdatingGallery. onCreate reads the cached album back from shared preferences and PNG files,
 * and onDestroy writes it out again.
 */
package com.raltavel.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.facebook.widget.UserSettingsFragment;
import com.raltavel.R;
import com.raltavel.fragment.AlertDialogFragment;
import com.raltavel.fragment.FacebookGalleryFragment;
import com.raltavel.util.FacebookGalleryImage;
import com.raltavel.util.FlurryHelper;
import com.raltavel.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles the Facebook API authentication and communication, as well as image picking and displaying the Facebook
 * profile data to the user.
 */
public class FacebookActivity extends SherlockFragmentActivity implements AlertDialogFragment.AlertDialogFragmentDelegate
{
	public static final int		REQUEST_PICK_PICTURE_FROM_FACEBOOK = 50005;

	public static final int		REQUEST_PICK_PICTURE_FROM_FACEBOOK_SECOND = 50022;
	public static final int		REQUEST_PICK_PICTURE_FROM_FACEBOOK_THIRD = 50023;
	public static final int		REQUEST_PICK_PICTURE_FROM_FACEBOOK_FOURTH = 50024;

	private static final String	m_Tag = "FacebookActivity";
	/**
	 * Indexes into m_Fragments. showFragment also takes one of them to choose which fragment
	 * becomes visible.
	 */
	private static final int	LOGIN = 0;
	private static final int	GALLERY = 1;

	/**
	 * With LOGIN = 0 and GALLERY = 1 this gives 2. It holds only while GALLERY is the highest
	 * fragment index.
	 */
	private static final int	FRAGMENT_COUNT = LOGIN + GALLERY + 1;

	/**
	 * Created in onCreate and then given every lifecycle callback and onActivityResult, so the SDK
	 * can restore, track and save its session alongside the activity.
	 */
	private UiLifecycleHelper	m_UiHelper;
	/**
	 * True from the start of updateGallery until the refresh chain ends through success, failure
	 * or cancellation. While it is true, further updateGallery calls do nothing and the Refresh
	 * item stays disabled.
	 */
	private boolean				m_UpdatingGallery = false;
	/**
	 * Set by any failed Graph request and cleared when a thumbnail download starts in
	 * onPreExecute. While it is set, enableRefresh leaves album selection off.
	 */
	private boolean				m_ConnectionProblem = false;

	/**
	 * The read permissions the session must hold. onCreate fills it with user_photos alone, and it
	 * is compared with the granted permissions whenever an opened session is seen.
	 */
	private ArrayList< String >	m_Permissions = null;

	/**
	 * Holds the two fragments from the layout, found once in onCreate. The GALLERY slot is always
	 * cast to FacebookGalleryFragment and the LOGIN slot to UserSettingsFragment.
	 */
	private Fragment[] m_Fragments = new Fragment[ FRAGMENT_COUNT ];

	/**
	 * Set in onResume and cleared in onPause. onSessionStateChange drops callbacks while it is
	 * false and leaves onResumeFragments to catch up the screen.
	 */
	private boolean					isResumed = false;
	/**
	 * True once an opened session has been handled. It limits the gallery fetch to one per session
	 * and, together with m_UpdatingGallery, decides the menu item states.
	 */
	private boolean					m_SessionActive = false;

	/**
	 * Exposed through isSelectionEnabled. The menu methods set it, so it becomes true only when a
	 * refresh has ended without a connection problem, a session is active and the menu exists.
	 */
	private boolean					m_SelectionEnabled = false;

	private static final int		MENU_REFRESH = 0xFFFF;
	private static final int		MENU_CANCEL = 0xFFFE;

	/**
	 * Kept from onCreateOptionsMenu. Until then it is null and the enable, disable and hide
	 * methods do nothing, so the state is applied later by the updateRefresh call in
	 * onCreateOptionsMenu.
	 */
	private Menu					m_Menu = null;

	/**
	 * Routes every session change that the SDK reports, including those replayed by m_UiHelper, to
	 * onSessionStateChange.
	 */
	private Session.StatusCallback	m_SessionCallback= new Session.StatusCallback()
	{
		@Override
		public void call( final Session session, final SessionState state, final Exception exception )
		{
			onSessionStateChange( session, state, exception );
		}
	};

	/**
	 * Hidden in onCreate and made visible only while an opened session is being handled.
	 */
	private LoginButton	m_FacebookButton = null;

	/**
	 * Opened in onCreate only when external storage is readable. It holds the cached album entries
	 * that onDestroy writes and onCreate reads.
	 */
	SharedPreferences	m_SharedPreferences = null;

	/**
	 * The running thumbnail task, or null. Each place that cancels it also sets it to null, and
	 * onPostExecute clears it when the task finishes normally.
	 */
	AlbumThumbnailsDownloader	m_AlbumThumbnailsDownloader = null;

	@Override
	public void onConfigurationChanged( final Configuration newConfig )
	{
		super.onConfigurationChanged( newConfig );
	}

	@SuppressLint( "ShowToast" )
	@Override
	public void onCreate( final Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// Built before the helper and the login fragment are set up, because both the permission
		// checks and setReadPermissions read it.
		m_Permissions = new ArrayList<String>();
		m_Permissions.add( "user_photos" );

		// The Facebook SDK tracks the session through this helper. Each lifecycle method below
		// forwards to it.
		m_UiHelper = new UiLifecycleHelper( this, m_SessionCallback );
		m_UiHelper.onCreate( savedInstanceState );

		// The layout must contain both fragments, because they are looked up by id right after and
		// cast without checks.
		setContentView( R.layout.facebook_activity );

		final FragmentManager	fm = getSupportFragmentManager();

		m_Fragments[ LOGIN ] = fm.findFragmentById( R.id.login_fragment );
		m_Fragments[ GALLERY ] = fm.findFragmentById( R.id.facebookGalleryFragment );

		( ( UserSettingsFragment )m_Fragments[ LOGIN ] ).setReadPermissions( m_Permissions );

		final FragmentTransaction	transaction = fm.beginTransaction();

		// Both fragments start hidden. The login or the gallery fragment is shown only once the
		// session state is known, in onSessionStateChange or onResumeFragments.
		for ( int i = 0; i < m_Fragments.length; ++i )
		{
			transaction.hide( m_Fragments[ i ] );
		}

		transaction.commit();

		m_FacebookButton = ( LoginButton )findViewById( R.id.facebookAuthButton );
		m_FacebookButton.setVisibility( View.GONE );

		// One Toast is reused, so a new message replaces the current one instead of queueing
		// behind it.
		m_Toast = Toast.makeText( getApplicationContext(), "", Toast.LENGTH_SHORT );

		boolean	mExternalStorageAvailable = false;

		final String	state = Environment.getExternalStorageState();

		// A read-only mount is enough to restore the album. Saving in onDestroy needs
		// MEDIA_MOUNTED, which allows writing.
		if ( Environment.MEDIA_MOUNTED.equals( state ) )
		{
			// We can read and write the media
			mExternalStorageAvailable = true;
		}
		else if ( Environment.MEDIA_MOUNTED_READ_ONLY.equals( state ) )
		{
			// We can only read the media
			mExternalStorageAvailable = true;
		}
		else
		{
			// Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write.
			mExternalStorageAvailable = false;
		}

		if ( mExternalStorageAvailable )
		{
			// A fixed name in private mode, so onCreate and onDestroy read and write the same
			// preferences file.
			m_SharedPreferences = getSharedPreferences( "com.raltavel.facebook", MODE_PRIVATE );
			// Initialize the gallery fragment from the restored album images.
			// Try to get the cache folder from our private application data on the device.
			final File	cacheDirectory = getApplicationContext().getExternalCacheDir();
			// File path to the a potential facebook album.
			final File	facebookDirectory = new File( cacheDirectory, "facebook" );

			if ( facebookDirectory.exists() )
			{
				if ( !facebookDirectory.isDirectory() )
				{
					Logger.w( m_Tag, "onCreate(): Facebook album directory is not a directory..." );
				}
				else
				{
					if ( facebookDirectory.canRead() )
					{
						// Restore the album images from the shared preferences.
						final int	imageCount = m_SharedPreferences.getInt( "facebook.imageCount", ( ( FacebookGalleryFragment )m_Fragments[ GALLERY ] ).getImageCount() );

						// Each index i reads the keys that onDestroy wrote for gallery position i.
						// When no count was saved, the loop runs as many times as the fragment
						// already holds images.
						for ( int i = 0; i < imageCount; ++i )
						{
							try
							{
								final FacebookGalleryImage	image = new FacebookGalleryImage();

								// The keys are indexed by position, for example
								// "facebook.image0.id" and "facebook.image0.thumbUri". They must
								// match the keys written in onDestroy.
								image.m_Id = m_SharedPreferences.getLong( "facebook.image" + i + ".id", 0 );
								// Restore the full size URI.
								image.m_FullSizeUri = new URI( m_SharedPreferences.getString( "facebook.image" + i + ".fullUri", "" ) );
								// Restore the thumbnail URI.
								image.m_ThumbnailUri = new URI( m_SharedPreferences.getString( "facebook.image" + i + ".thumbUri", "" ) );
								// Restore the name of the album image.
								image.m_Name = m_SharedPreferences.getString( "facebook.image" + i + ".name", "" );

								// Get the file name of the image bitmap
								final String	bitmapFileName = m_SharedPreferences.getString( "facebook.image" + i + ".bitmapFile", "" );
								// Try to open the file where the bitmap image is stored.
								final File		bitmapFile = new File( facebookDirectory, bitmapFileName );

								// A missing or unreadable thumbnail file skips that image
								// completely, so it is not added to the gallery.
								if ( bitmapFile.exists() )
								{
									if ( bitmapFile.canRead() )
									{
										try
										{
											// Restore the thumbnail image since it needs to be shown in the image gallery.
											final FileInputStream	bitmapFileStream = new FileInputStream( bitmapFile );

											image.m_ThumbnailBitmap = BitmapFactory.decodeStream( bitmapFileStream );

											// The stream is closed only after a successful decode.
											// An IOException goes to the catches below and the
											// image is not added.
											bitmapFileStream.close();

											( ( FacebookGalleryFragment )m_Fragments[ GALLERY ] ).addImageToGallery( image );
										}
										catch ( final FileNotFoundException e )
										{
											e.printStackTrace();
										}
										catch ( final IOException e )
										{
											e.printStackTrace();
										}
									}
									else
									{
										Logger.e( m_Tag, "onCreate: \"" + bitmapFile.getName() + "\" is not readable..." );
									}
								}
								else
								{
									Logger.e( m_Tag, "onCreate: \"" + bitmapFile.getName() + "\" does not exist..." );
								}
							}
							catch ( final URISyntaxException e )
							{
								// A bad saved URI skips only this image. The other indexes are
								// still restored.
								Logger.e( m_Tag, "onCreate: Error restoring image." );
								e.printStackTrace();
							}
						}
						// Inform the UI that we are updating the gallery.
						updateGallery( Session.getActiveSession() );
					}
					else
					{
						Logger.w( m_Tag, "onCreate(): Facebook album directory is not a readable..." );
					}
				}
			}
			else
			{
				Logger.e( m_Tag, "onCreate(): Facebook album directory does not exist..." );
			}
		}
		else
		{
			// Shown in place of any restore when the storage state is neither mounted nor mounted
			// read-only.
			final AlertDialogFragment	fragment = AlertDialogFragment.newInstance(	getString( R.string.main_screen_info ),
																					getString( R.string.no_external_storage_fb_message ) );

			// The tag is checked in onOkPressed, which closes the activity when the user confirms
			// this dialog.
			fragment.show( getSupportFragmentManager(), NO_SD_DIALOG );
		}
	}

	/**
	 * Shows the fragment with the passed fragment index.
	 * 
	 * @param fragmentIndex The index of the fragment (LOGIN or GALLERY) to be shown.
	 * @param addToBackStack A flag indicating whether this transaction should be added to the back stack.
	 */
	private void showFragment( final int fragmentIndex, final boolean addToBackStack )
	{
		// Every fragment other than the requested one is hidden in the same transaction, so
		// exactly one is visible after it runs. For example, GALLERY shows index 1 and hides index
		// 0.
		final FragmentManager	fm = getSupportFragmentManager();
		final FragmentTransaction	transaction = fm.beginTransaction();

		for ( int i = 0; i < m_Fragments.length; i++ )
		{
			if ( i == fragmentIndex )
			{
				transaction.show( m_Fragments[ i ] );
			}
			else
			{
				transaction.hide( m_Fragments[ i ] );
			}
		}

		// Every caller in this class passes false, so switching between login and gallery never
		// adds back stack entries.
		if ( addToBackStack )
		{
			transaction.addToBackStack( null );
		}

		// commit only schedules the transaction, and the fragments change on a later pass of the
		// main thread.
		transaction.commit();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// For simplified life cycle monitoring.
		m_UiHelper.onResume();

		// Set after m_UiHelper.onResume, so a session callback delivered during that call still
		// sees false and is dropped. onResumeFragments brings the screen up to date instead.
		isResumed = true;
	}

	@Override
	public void onPause()
	{
		super.onPause();

		FlurryHelper.addTimeStoppedArrayList();

		// For simplified life cycle monitoring.
		m_UiHelper.onPause();

		isResumed = false;

		// Leaving the foreground stops the download. onCancelled then resets the update flag and
		// the menu, and a later refresh starts again from the profile request.
		if ( m_AlbumThumbnailsDownloader != null )
		{
			m_AlbumThumbnailsDownloader.cancel( true );
			m_AlbumThumbnailsDownloader = null;
		}
	}

	/**
	 * Used by Flurry analytics to notify of activity start.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Start a flurry session
		FlurryHelper.startSession( this );
		// The event is timed. onStop ends it with endTimedEvent under the same name, so the two
		// strings must match.
		FlurryHelper.logEvent( "Facebook photo picker", true );

		FlurryHelper.addTimeForegroundArrayList();
	}

	/**
	 * Used by Flurry analytics to notify of activity stop.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// onPause normally cancels the task already, so this mostly finds null. It also catches a
		// task that a request callback started after onPause.
		if ( m_AlbumThumbnailsDownloader != null )
		{
			m_AlbumThumbnailsDownloader.cancel( true );
			m_AlbumThumbnailsDownloader = null;
		}

		FlurryHelper.endTimedEvent( "Facebook photo picker" );
		FlurryHelper.endSession( this );
	}

	/**
	 * Handles a change in the Facebook session state.
	 * 
	 * @param session Facebook session that changed state.
	 * @param state The state of the session.
	 * @param exception An exception if one happened on the session.
	 */
	private void onSessionStateChange( final Session session, final SessionState state, final Exception exception )
	{
		// Only continue if the activity is resumed - otherwise fragments may not be available yet.
		if ( isResumed )
		{
			// Go back to the root fragment.
			final FragmentManager	manager = getSupportFragmentManager();
			// The count is read once before the loop, because popBackStack only queues the pop.
			// The count does not drop until the transactions run, so a loop that read it each time
			// would not end on the right number of pops.
			final int	backStackSize = manager.getBackStackEntryCount();
			// Pop all back stack entries.
			for ( int i = 0; i < backStackSize; ++i )
			{
				manager.popBackStack();
			}

			// If the state of the session is opened.
			if ( state.isOpened() )
			{
				Logger.d( m_Tag, "onSessionStateChange: State is opened." );

				// Request permissions if we do not have all.
				if ( !session.getPermissions().containsAll( m_Permissions ) )
				{
					// The request is sent again whenever "user_photos" is missing, including after
					// the user turns it down.
					session.requestNewReadPermissions( new Session.NewPermissionsRequest( this, m_Permissions ) );

					Logger.d( m_Tag, "onSessionStateChange: Requesting permissions." );
				}

				// m_SessionActive makes sure the gallery is fetched once per opened session, not
				// on every opened-state callback such as a token refresh or a permission grant.
				if ( !m_SessionActive )
				{
					// Show the Facebook login button.
					m_FacebookButton.setVisibility( View.VISIBLE );
					// Set the session active.
					m_SessionActive = true;
					// Update the Refresh button.
					updateRefresh();

					Logger.d( m_Tag, "onSessionStateChange: Session is not active." );

					// Inform the UI that we will be updating the gallery.
					updateGallery( session );
				}

				// Show the image picker fragment.
				Logger.d( m_Tag, "onSessionStateChange: Showing gallery" );

				// The gallery is shown for every opened state, whether or not a refresh was
				// started above.
				showFragment( GALLERY, false );
			}
			// If the state of the session is closed.
			else if ( state.isClosed() )
			{
				// A state that is neither opened nor closed, such as while opening, matches
				// neither branch, so only the back stack pop above happens.
				Logger.d( m_Tag, "onSessionStateChange: State is closed." );

				// Stop any thumbnail downloading.
				if ( m_AlbumThumbnailsDownloader != null )
				{
					m_AlbumThumbnailsDownloader.cancel( true );
					m_AlbumThumbnailsDownloader = null;
				}

				// Hide the Facebook login button.
				m_FacebookButton.setVisibility( View.GONE );

				// Clear everything in the image gallery fragment.
				final FacebookGalleryFragment	fragment = ( FacebookGalleryFragment )m_Fragments[ GALLERY ];

				// Runs after the download is cancelled, so no progress update from that task adds
				// images after the gallery is cleared.
				fragment.clearAll();

				// Set the session inactive.
				m_SessionActive = false;
				// Update the Refresh button.
				updateRefresh();
				// Show the authentication fragment.
				showFragment( LOGIN, false );
			}
		}
	}

	/**
	 * Initiates the Facebook profile data retrieval process.
	 * 
	 * @param session Facebook session whose profile data is to be retrieved.
	 */
	protected void updateGallery( final Session session )
	{
		// This stops overlapping refreshes. Every failure path further down must set
		// m_UpdatingGallery back to false and call updateRefresh, or the refresh item stays
		// disabled for good.
		if ( !m_UpdatingGallery )
		{
			// Set before any request is sent, so a second call, for example a Refresh tap during
			// the chain, is ignored until a callback or the task clears it.
			m_UpdatingGallery = true;

			Logger.w( m_Tag, "updateGallery()" );

			// Inform the UI that we are updating the gallery.
			updateRefresh();

			if ( session != null )
			{
				if ( session.isOpened() )
				{
					Logger.w( m_Tag, "How did I get here?" );

					m_Toast.setText( R.string.facebook_refresh_in_progress_text );
					m_Toast.show();

					final FacebookGalleryFragment	fragment = ( FacebookGalleryFragment )m_Fragments[ GALLERY ];

					fragment.refreshGridView();

					// The chain starts with the profile request. Its callback builds the albums
					// path from the returned id, for example id 12345 gives "12345/albums", and
					// passes it to albumsRequest.
					final Request	request = Request.newMeRequest( session,
																	new Request.GraphUserCallback()
																	{
																		@Override
																		public void onCompleted( final GraphUser user, final Response response )
																		{
																			// Discard the response if the session has changed since this request was made.
																			if ( session == Session.getActiveSession() )
																			{
																				if ( ( user != null ) && ( response.getGraphObject() != null ) )
																				{
																					Logger.d( "FacebookCommunication", "Profile request response." );

																					final JSONObject	userJsonObject = response.getGraphObject().getInnerJSONObject();

																					try
																					{
																						// getString throws JSONException when the id key is
																						// missing, which ends the update in the catch below.
																						final String	path = new StringBuilder( userJsonObject.getString( "id" ) ).append( "/albums" ).toString();

																						// From here albumsRequest is responsible for ending
																						// the update, so this callback leaves
																						// m_UpdatingGallery set.
																						albumsRequest( session, path );
																					}
																					catch ( final JSONException e )
																					{
																						e.printStackTrace();

																						m_UpdatingGallery = false;
																						updateRefresh();
																						m_SelectionEnabled = false;
																					}
																				}
																			}

																			// The error check is outside the session test above,
																			// so a failed response is reported even when the
																			// session has changed since the request was made.
																			if ( response.getError() != null )
																			{
																				// Stays set until the next thumbnail download
																				// starts, so the enableRefresh call below keeps
																				// selection off after this failure.
																				m_ConnectionProblem = true;

																				Logger.e( m_Tag, response.getError().toString() );

																				m_UpdatingGallery = false;
																				updateRefresh();
																				m_SelectionEnabled = false;

																				m_Toast.setText( "Profile request response: " + response.getError().toString() );
																				// This second setText replaces the detailed text, so
																				// the user only ever sees "Connection error."; the
																				// full error goes to the log only.
																				m_Toast.setText( "Connection error." );
																				m_Toast.show();
																			}
																			else if ( ( session != Session.getActiveSession() ) || ( user == null ) || ( response.getGraphObject() == null ) )
																			{
																				// No further request follows this response, so the update ends here.
																				m_UpdatingGallery = false;
																				updateRefresh();
																			}
																		}
																	} );
					
					// executeAsync returns at once, and onCompleted runs when the response
					// arrives, so m_UpdatingGallery stays true in the meantime.
					request.executeAsync();
				}
				else
				{
					// A session that exists but is not opened ends the update at once, with no
					// request sent.
					m_UpdatingGallery = false;
					updateRefresh();
					m_SelectionEnabled = false;
				}
			}
			else
			{
				m_UpdatingGallery = false;
				updateRefresh();
				m_SelectionEnabled = false;
			}
		}
	}

	/**
	 * Performs the albums request with the profile identifier supplied in the path.
	 * 
	 * @param session Facebook session whose albums are to be retrieved.
	 * @param path Path of the albums request.
	 */
	private void albumsRequest( final Session session, final String path )
	{
		// The path is the user's id followed by /albums. Each entry in the response's data array
		// carries the type and id that the loop below reads.
		final Request	request = Request.newGraphPathRequest(	session,
																path,
																new Request.Callback()
																{
																	@Override
																	public void onCompleted( final Response response )
																	{
																		if ( session == Session.getActiveSession() )
																		{
																			if ( response.getGraphObject() != null )
																			{
																				Logger.d( "FacebookCommunication", "Albums request response." );

																				final JSONObject	albumsJsonObject = response.getGraphObject().getInnerJSONObject();

																				try
																				{
																					// A missing data key throws JSONException, which the
																					// outer catch handles by ending the update.
																					final JSONArray		fbAlbums = albumsJsonObject.getJSONArray( "data" );

																					if ( fbAlbums != null )
																					{
																						boolean	profileAlbumFound = false;

																						for ( int i = 0; i < fbAlbums.length(); ++i )
																						{
																							try
																							{
																								// Only the first album whose type is "profile" is
																								// fetched, and the loop stops there. A JSON error on
																								// one album resets the refresh state, but the loop
																								// goes on to the next album.
																								if ( fbAlbums.getJSONObject( i ).getString( "type" ).equals( "profile" ) )
																								{
																									// For example, a profile album with id 678 gives the
																									// path "678/photos" for profileAlbumRequest.
																									final String	path = new StringBuilder( fbAlbums.getJSONObject( i ).getString( "id" ) ).append( "/photos" ).toString();

																									// profileAlbumRequest now carries the update, and
																									// profileAlbumFound stops the end-of-update step
																									// below from running.
																									profileAlbumRequest( session, path );
																									profileAlbumFound = true;

																									break;
																								}
																							}
																							catch ( final JSONException e )
																							{
																								e.printStackTrace();

																								m_UpdatingGallery = false;
																								updateRefresh();
																								m_SelectionEnabled = false;
																							}
																						}

																						// With no profile album there is nothing to download, so the update ends here.
																						if ( !profileAlbumFound )
																						{
																							m_UpdatingGallery = false;
																							updateRefresh();
																						}
																					}
																				}
																				catch ( final JSONException e )
																				{
																					e.printStackTrace();

																					m_UpdatingGallery = false;
																					updateRefresh();
																					m_SelectionEnabled = false;
																				}
																			}
																		}

																		// As in updateGallery, errors are handled outside
																		// the session test and end the update with a
																		// connection error toast.
																		if ( response.getError() != null )
																		{
																			m_ConnectionProblem = true;

																			Logger.e( m_Tag, response.getError().toString() );

																			m_UpdatingGallery = false;
																			updateRefresh();
																			m_SelectionEnabled = false;

																			m_Toast.setText( "Albums request response: " + response.getError().toString() );
																			m_Toast.setText( "Connection error." );
																			m_Toast.show();
																		}
																	}
																} );

		request.executeAsync();
	}

	/**
	 * Performs the profile albums request for the album identifier supplied in the path.
	 * 
	 * @param session Facebook session whose profile album is to be retrieved.
	 * @param path Path of the profile album request.
	 */
	private void profileAlbumRequest( final Session session, final String path )
	{
		// The path is the album id followed by /photos. Each entry in the response's data array
		// has the id, updated_time, source and picture fields that AlbumThumbnailsDownloader
		// reads.
		final Request	profileAlbumRequest = Request.newGraphPathRequest(	session,
																			path,
																			new Request.Callback()
																			{
																				@Override
																				public void onCompleted( final Response response )
																				{
																					if ( session == Session.getActiveSession() )
																					{
																						if ( response.getGraphObject() != null )
																						{
																							Logger.d( "FacebookCommunication", "Profile album request response." );

																							final JSONObject	photosJsonObject = response.getGraphObject().getInnerJSONObject();

																							try
																							{
																								final JSONArray	imageArray = photosJsonObject.getJSONArray( "data" );
																								// Start an AsyncTask to download the thumbnails of all the Facebook profile photos.
																								m_AlbumThumbnailsDownloader = new AlbumThumbnailsDownloader();
																								m_AlbumThumbnailsDownloader.execute( imageArray );
																							}
																							catch ( final JSONException e )
																							{
																								e.printStackTrace();

																								m_UpdatingGallery = false;
																								updateRefresh();
																								m_SelectionEnabled = false;
																							}
																						}
																					}

																					if ( response.getError() != null )
																					{
																						m_ConnectionProblem = true;

																						Logger.e( m_Tag, response.getError().toString() );

																						m_UpdatingGallery = false;
																						updateRefresh();
																						m_SelectionEnabled = false;

																						m_Toast.setText( "Profile album request error: " + response.getError().toString() );
																						m_Toast.setText( "Connection error." );
																						m_Toast.show();
																					}
																				}
																			} );
		profileAlbumRequest.executeAsync();
	}

	/**
	 * Called when the activity's fragments are resumed.
	 */
	@Override
	protected void onResumeFragments()
	{
		super.onResumeFragments();
		// The active session may be null before the helper has opened or restored one, and null is
		// handled like a closed session.
		final Session session = Session.getActiveSession();

		// This mirrors onSessionStateChange, so the screen is right after resuming even when the
		// callback arrived while paused.
		if ( ( session != null ) && session.isOpened() )
		{
			Logger.d( m_Tag, "onResumeFragments: State is opened." );

			if ( !session.getPermissions().containsAll( m_Permissions ) )
			{
				// The same request is sent as in onSessionStateChange, so both paths keep asking
				// until user_photos is granted.
				session.requestNewReadPermissions( new Session.NewPermissionsRequest( this, m_Permissions ) );

				Logger.d( m_Tag, "onResumeFragments: Requesting permissions." );
			}

			if ( !m_SessionActive )
			{
				Logger.d( m_Tag, "onResumeFragments: Session is not active." );

				// Show the Facebook login button.
				m_FacebookButton.setVisibility( View.VISIBLE );
				// Set the session active.
				m_SessionActive = true;
				// Update the Refresh button.
				updateRefresh();

				updateGallery( session );
			}

			Logger.d( m_Tag, "onResumeFragments: Showing gallery." );

			// Runs on every resume with an opened session, so the gallery fragment is always the
			// visible one then.
			showFragment( GALLERY, false );
		}
		else
		{
			Logger.d( m_Tag, "onResumeFragments: State is closed." );

			// Stop any thumbnail downloading.
			if ( m_AlbumThumbnailsDownloader != null )
			{
				m_AlbumThumbnailsDownloader.cancel( true );
				m_AlbumThumbnailsDownloader = null;
			}
			// Hide the Facebook login button.
			m_FacebookButton.setVisibility( View.GONE );

			// Clear everything in the image gallery fragment.
			final FacebookGalleryFragment	fragment = ( FacebookGalleryFragment )m_Fragments[ GALLERY ];

			fragment.clearAll();

			// Set the session inactive.
			m_SessionActive = false;
			// Update the Refresh button.
			updateRefresh();

			// Runs on every resume without an opened session, so the gallery is emptied and the
			// login fragment shown even if nothing changed while paused.
			showFragment( LOGIN, false );
		}
	}

	/**
	 * Task that uses AsyncTask to retrieve the thumbnails of all Facebook photos from the provided profile album data.
	 */
	private class AlbumThumbnailsDownloader extends AsyncTask< JSONArray, FacebookGalleryImage, Long >
	{
		/**
		 * Params are a single JSON array of photos and progress values are single images,
		 * published one at a time. The Long result carries nothing.
		 */
		@Override
		protected Long doInBackground( final JSONArray... imageJSONArray )
		{
			final FacebookGalleryFragment	fragment = ( FacebookGalleryFragment )m_Fragments[ GALLERY ];

			// Only element 0 is read, since profileAlbumRequest passes exactly one array.
			if ( imageJSONArray.length != 0 )
			{
				final JSONArray	imageArray = imageJSONArray[ 0 ];

				// Cancellation is checked once per photo. cancel(true) may also interrupt a
				// download that is in progress, and the photos published up to that point stay in
				// the gallery.
				for ( int i = 0; ( i < imageArray.length() ) && !isCancelled(); ++i )
				{
					try
					{
						final FacebookGalleryImage	image = new FacebookGalleryImage();

						// getLong reads the photo id, which is the key for hasImage and
						// markAsValid and also the name of the cached PNG file written in
						// onDestroy.
						image.m_Id = imageArray.getJSONObject( i ).getLong( "id" );

						// Images already in the gallery are not downloaded again. They are only
						// marked valid so that clearInvalid keeps them.
						if ( !fragment.hasImage( image.m_Id ) )
						{
							// The photo's updated_time string is stored as its name, and onDestroy
							// saves it under the name key.
							image.m_Name = imageArray.getJSONObject( i ).getString( "updated_time" );
							image.m_FullSizeUri = new URI( imageArray.getJSONObject( i ).getString( "source" ) );
							image.m_ThumbnailUri = new URI( imageArray.getJSONObject( i ).getString( "picture" ) );

							// This is a blocking network read. It is only allowed here because
							// doInBackground runs off the UI thread. If it fails, the IOException
							// skips only this photo.
							final InputStream	thumbnailStream = image.m_ThumbnailUri.toURL().openStream();

							image.m_ThumbnailBitmap = BitmapFactory.decodeStream( thumbnailStream );
							thumbnailStream.close();

							// publishProgress hands the image to onProgressUpdate on the UI
							// thread, so each photo appears in the gallery as soon as it is
							// downloaded.
							publishProgress( image );
						}
						else
						{
							fragment.markAsValid( image.m_Id );
						}
					}
					catch ( final JSONException e )
					{
						// Any JSON, URI or network error skips only this photo, and the loop goes
						// on with the next index.
						e.printStackTrace();
					}
					catch ( final URISyntaxException e )
					{
						e.printStackTrace();
					}
					catch ( final MalformedURLException e )
					{
						e.printStackTrace();
					}
					catch ( final IOException e )
					{
						e.printStackTrace();
					}
				}
			}

			// The Long result is never used, and onPostExecute ignores it.
			return ( null );
		}

		@Override
		protected void onProgressUpdate( final FacebookGalleryImage... image )
		{
			final FacebookGalleryFragment	fragment = ( FacebookGalleryFragment )m_Fragments[ GALLERY ];

			// The id is checked again on the UI thread. The gallery can change between the
			// background check and this call, for example when the same id appears twice in the
			// response.
			if ( !fragment.hasImage( image[ 0 ].m_Id ) )
			{
				// Adding on the UI thread keeps the gallery's list changes on a single thread
				// while the background loop keeps downloading.
				fragment.addImageToGallery( image[ 0 ] );
			}
		}

		@Override
		protected void onPostExecute( final Long result )
		{
			final FacebookGalleryFragment	fragment = ( FacebookGalleryFragment )m_Fragments[ GALLERY ];

			// Removes every image still marked invalid from onPreExecute, that is, photos that the
			// latest response no longer lists.
			fragment.clearInvalid();

			m_Toast.setText( R.string.facebook_refresh_complete_text );
			m_Toast.show();

			( ( FacebookGalleryFragment )m_Fragments[ GALLERY ] ).refreshGridView();
			// Inform the UI that we have finished updating the gallery.
			m_UpdatingGallery = false;
			// Clearing the field here records that no task is running, so later cancel calls find
			// null and do nothing.
			m_AlbumThumbnailsDownloader = null;
			updateRefresh();
		}

		@Override
		protected void onCancelled( final Long result )
		{
			// Runs only after cancel, and in that case onPostExecute is skipped, so this is where
			// a cancelled refresh ends.
			m_Toast.setText( R.string.facebook_refresh_cancelled_text );
			m_Toast.show();

			// The field holding the task is cleared by whoever called cancel, not here.
			m_UpdatingGallery = false;
			updateRefresh();

			// Also calls the no-argument onCancelled of the base class.
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() 
		{
			// Reset connection problem flag.
			m_ConnectionProblem = false;

			final FacebookGalleryFragment	fragment = ( FacebookGalleryFragment )m_Fragments[ GALLERY ];

			// Mark and sweep: every image already in the gallery is marked invalid here. The
			// background loop marks the ids that the response still contains as valid, and
			// onPostExecute removes the rest. If the task is cancelled, onPostExecute never runs,
			// so the sweep is skipped and the marks are left in place.
			fragment.invalidateAll();
		}
	}

	@Override
	public void onActivityResult( final int requestCode, final int resultCode, final Intent data )
	{
		// The helper uses the result to finish login or permission requests that the SDK started
		// with startActivityForResult.
		super.onActivityResult( requestCode, resultCode, data );
		// Forward the result to the Facebook lifecycle helper.
		m_UiHelper.onActivityResult( requestCode, resultCode, data );
	}

	/**
	 * Saves the Facebook album to the external storage.
	 */
	@Override
	public void onDestroy()
	{
		// Clear any thumbnail loading.
		if ( m_AlbumThumbnailsDownloader != null )
		{
			m_AlbumThumbnailsDownloader.cancel( true );
			m_AlbumThumbnailsDownloader = null;
		}

		// Save the album only if we have a clean mounted external storage (read-write access).
		boolean		mExternalStorageAvailable = false;
		boolean		mExternalStorageWriteable = false;
		final String state = Environment.getExternalStorageState();

		if ( Environment.MEDIA_MOUNTED.equals( state ) )
		{
			// We can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		}
		else if ( Environment.MEDIA_MOUNTED_READ_ONLY.equals( state ) )
		{
			// We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		}
		else
		{
			// Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write.
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}

		// Saving needs read-write storage, so a read-only mount, which onCreate accepts for
		// restoring, skips the save.
		if ( mExternalStorageAvailable && mExternalStorageWriteable )
		{
			File				facebookDirectory = null;
			final File			cacheDirectory = getApplicationContext().getExternalCacheDir();

			// The same directory that onCreate restores from, inside the app's external cache.
			facebookDirectory = new File( cacheDirectory, "facebook" );

			/*
			 * Check if the album directory exists in the cache folder. If it does we need to make sure it is a directory and it is writable.
			 * Otherwise, we create a directory with the "facebook" name.
			 */
			if ( facebookDirectory.exists() )
			{
				if ( !facebookDirectory.isDirectory() )
				{
					// Every early return must still call super.onDestroy and forward onDestroy to
					// the Facebook lifecycle helper.
					super.onDestroy();

					m_UiHelper.onDestroy();

					Logger.w( m_Tag, "onDestroy(): Facebook album directory is not a directory..." );

					return;
				}
				else if ( !facebookDirectory.canWrite() )
				{
					super.onDestroy();

					m_UiHelper.onDestroy();

					Logger.w( m_Tag, "onDestroy(): Facebook album directory is not a writable..." );

					return;
				}
			}
			else
			{
				// mkdir creates only the last level of the path and returns false when it cannot,
				// which ends the save here.
				if ( !facebookDirectory.mkdir() )
				{
					super.onDestroy();

					m_UiHelper.onDestroy();

					Logger.w( m_Tag, "onDestroy(): Could not create facebook album directory..." );

					return;
				}
			}

			// Create a pattern string to serve as a filter for deleting unnecessary images from the file storage.
			String	imageFileNamePattern = "";

			// For gallery ids 1 and 2 the loop builds "1.png | 2.png", which the delete loop below
			// uses as a regular expression.
			for ( int i = 0; i < ( ( FacebookGalleryFragment )m_Fragments[ GALLERY ] ).getImageCount(); ++i )
			{
				final FacebookGalleryImage	image = ( ( FacebookGalleryFragment )m_Fragments[ GALLERY ] ).get( i );

				if ( i != 0 )
				{
					imageFileNamePattern += " | ";
				}
				imageFileNamePattern += image.m_Id + ".png";
			}

			// Delete unnecessary images from the file storage.
			for ( final File currentImageFile : facebookDirectory.listFiles() )
			{
				// String.matches must match the whole file name, not just part of it. Any file
				// that fails the pattern is deleted before the new thumbnails are written.
				if ( !currentImageFile.getName().matches( imageFileNamePattern ) )
				{
					// The result of delete is not checked, so a file that cannot be removed stays
					// in place silently.
					currentImageFile.delete();
				}
			}

			// Create a shared preferences editor.
			final SharedPreferences.Editor	editor = m_SharedPreferences.edit();
			// Clear out any previous album items.
			editor.clear();

			// The count is written before the per-image keys. If one image hits an IOException or
			// has no thumbnail (it failed to decode), that index keeps no keys but is still counted,
			// and the restore in onCreate reads defaults for it.
			editor.putInt( "facebook.imageCount", ( ( FacebookGalleryFragment )m_Fragments[ GALLERY ] ).getImageCount() );

			for ( int i = 0; i < ( ( FacebookGalleryFragment )m_Fragments[ GALLERY ] ).getImageCount(); ++i )
			{
				final FacebookGalleryImage	image = ( ( FacebookGalleryFragment )m_Fragments[ GALLERY ] ).get( i );

				if ( image.m_ThumbnailBitmap == null )
				{
					continue;
				}

				try
				{
					// Save the thumbnail bitmap to a png file on the file storage.
					final File	bitmapFile = new File( facebookDirectory, image.m_Id + ".png" );

					// A file kept from an earlier save is reused and overwritten by the
					// FileOutputStream below.
					if ( bitmapFile.exists() || bitmapFile.createNewFile() )
					{
						final FileOutputStream	bitmapFileStream = new FileOutputStream( bitmapFile );

						// PNG is lossless, so the quality value 100 is ignored.
						image.m_ThumbnailBitmap.compress( Bitmap.CompressFormat.PNG, 100, bitmapFileStream );
						bitmapFileStream.flush();
						bitmapFileStream.close();

						// Save the image identifier.
						editor.putLong( "facebook.image" + i + ".id", image.m_Id );
						// Save the full size URI.
						editor.putString( "facebook.image" + i + ".fullUri", image.m_FullSizeUri.toString() );
						// Save the thumbnail URI.
						editor.putString( "facebook.image" + i + ".thumbUri", image.m_ThumbnailUri.toString() );
						// Save the name of the album image.
						editor.putString( "facebook.image" + i + ".name", image.m_Name );
						// Save the name of the file containing the thumbnail bitmap.
						editor.putString( "facebook.image" + i + ".bitmapFile", bitmapFile.getName() );
					}
					else
					{
						super.onDestroy();

						m_UiHelper.onDestroy();

						Logger.w( m_Tag, "onDestroy(): Could not create facebook album image..." );

						// Returning here skips editor.commit, so none of the new album entries are
						// saved.
						return;
					}
				}
				catch ( final FileNotFoundException e )
				{
					// A failed write skips only this image. The loop and the final commit still
					// run.
					e.printStackTrace();
				}
				catch ( final IOException e )
				{
					e.printStackTrace();
				}
			}

			// commit writes synchronously, which makes sure the album is stored before the
			// activity is gone.
			editor.commit();
		}

		// Runs after the save, so the gallery fragment is still in place while its images are
		// read.
		super.onDestroy();

		m_UiHelper.onDestroy();
	}

	@Override
	protected void onSaveInstanceState( final Bundle outState )
	{
		// Let the Facebook lifecycle helper save its state as well.
		super.onSaveInstanceState( outState );

		m_UiHelper.onSaveInstanceState( outState );
	}

	@Override
	protected void onRestoreInstanceState( final Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	/*
	 * Options menu code.
	 */
	@Override
	public boolean onCreateOptionsMenu( final Menu menu )
	{
		// The item ids 0xFFFF and 0xFFFE only need to be distinct from the other menu items.
		// onOptionsItemSelected switches on them.
		menu.add( Menu.NONE, MENU_REFRESH, 1, R.string.facebook_menu_refresh ).setIcon( android.R.drawable.ic_menu_rotate ).setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
		menu.add( Menu.NONE, MENU_CANCEL, 2, R.string.facebook_menu_cancel ).setIcon( android.R.drawable.ic_menu_close_clear_cancel ).setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

		// Kept so that updateRefresh, which request callbacks and the task also call, can change
		// the items later.
		m_Menu = menu;

		// The menu can be created after a session is already open, so the item states are applied
		// here as well.
		updateRefresh();

		// Returning true makes the menu display.
		return ( true );
	}

	@Override
	public boolean onPrepareOptionsMenu( final Menu menu )
	{
		return ( true );
	}

	@Override
	public boolean onOptionsItemSelected( final MenuItem item )
	{
		// Stays true for the two items handled here and becomes false for any other item.
		boolean result = true;

		switch ( item.getItemId() )
		{
			case MENU_REFRESH:
				// Update the gallery with the active session.
				updateGallery( Session.getActiveSession() );

				break;

			case MENU_CANCEL:
				// Stop any thumbnail downloading.
				if ( m_AlbumThumbnailsDownloader != null )
				{
					// Cancelling runs onCancelled, which resets m_UpdatingGallery and the menu
					// state.
					m_AlbumThumbnailsDownloader.cancel( true );
					m_AlbumThumbnailsDownloader = null;
				}

				break;

			default:
				// Unhandled items return false so the framework goes on to look for another
				// handler.
				result = false;
		}

		return ( result );
	}

	/**
	 * Disables the refresh menu button while the gallery is updating.
	 */
	private void disableRefresh()
	{
		// Without a menu nothing is applied and m_SelectionEnabled keeps its old value, so callers
		// cannot rely on it changing here.
		if ( m_Menu != null )
		{
			// An alpha of 63 out of 255 draws the icon at about a quarter of full opacity, so it
			// looks disabled.
			m_Menu.findItem( MENU_REFRESH ).getIcon().setAlpha( 63 );
			// Disabling stops onOptionsItemSelected from receiving Refresh taps during an update,
			// which matches the guard in updateGallery.
			m_Menu.findItem( MENU_REFRESH ).setEnabled( false );
			m_Menu.findItem( MENU_CANCEL ).getIcon().setAlpha( 0xFF );
			m_Menu.findItem( MENU_CANCEL ).setEnabled( true );
			// The Cancel item is hidden in every state. Only its enabled flag and alpha follow the
			// update state.
			m_Menu.findItem( MENU_CANCEL ).setVisible( false );
			// Also, disable album selection.
			m_SelectionEnabled = false;
		}
	}

	/**
	 * Enables the refresh button when facebook status is opened and not updating.
	 */
	private void enableRefresh()
	{
		if ( m_Menu != null )
		{
			// 0xFF is 255, full opacity, the reverse of the 63 used in disableRefresh.
			m_Menu.findItem( MENU_REFRESH ).getIcon().setAlpha( 0xFF );
			m_Menu.findItem( MENU_REFRESH ).setEnabled( true );
			m_Menu.findItem( MENU_CANCEL ).getIcon().setAlpha( 63 );
			m_Menu.findItem( MENU_CANCEL ).setEnabled( false );
			m_Menu.findItem( MENU_CANCEL ).setVisible( false );
			// Also, enable album selection.
			if ( !m_ConnectionProblem )
			{
				m_SelectionEnabled = true;
			}
			else
			{
				m_SelectionEnabled = false;
			}
		}
	}

	/**
	 * Hides the refresh button when the Facebook session is closed.
	 */
	private void hideRefresh()
	{
		if ( m_Menu != null )
		{
			// Alpha 0 draws the icons fully transparent while the Refresh item stays in the menu
			// but disabled.
			m_Menu.findItem( MENU_REFRESH ).getIcon().setAlpha( 0 );
			m_Menu.findItem( MENU_REFRESH ).setEnabled( false );
			m_Menu.findItem( MENU_CANCEL ).getIcon().setAlpha( 0 );
			m_Menu.findItem( MENU_CANCEL ).setEnabled( false );
			m_Menu.findItem( MENU_CANCEL ).setVisible( false );
			// Also, disable album selection.
			m_SelectionEnabled = false;
		}
	}

	/**
	 * Show or hide refresh button if needed.
	 */
	private void updateRefresh()
	{
		// The item states follow from two flags. No open session hides both items. An update in
		// progress disables Refresh. Otherwise Refresh is enabled.
		if ( m_SessionActive )
		{
			// For example, an open session with a download running disables Refresh. When
			// onPostExecute clears the flag and calls this again, Refresh is enabled.
			if ( m_UpdatingGallery )
			{
				disableRefresh();
			}
			else
			{
				enableRefresh();
			}
		}
		else
		{
			hideRefresh();
		}
	}

	/**
	 * Returns whether album selection is enabled.
	 */
	public boolean isSelectionEnabled()
	{
		// Reflects the last menu state applied, and it stays as it is while m_Menu is null.
		return ( m_SelectionEnabled );
	}

	/**
	 * Created once in onCreate with the application context. Every message sets new text on it and
	 * shows it again.
	 */
	Toast m_Toast = null;

	/**
	 * The tag given to the no-storage dialog in onCreate and compared in onOkPressed.
	 */
	private static final String	NO_SD_DIALOG = "no_sd_card_dialog_tag";

	@Override
	public void onOkPressed( final String fragmentTag )
	{
		// Events from the no external storage dialog.
		if ( fragmentTag.equals( NO_SD_DIALOG ) )
		{
			// Close the activity if the user does not have external storage to save on.
			finish();
		}
	}
}
