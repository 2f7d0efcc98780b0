/*
 * Stand-in for the Facebook Android SDK 3.x (served by no registry): keeps an activity's StatusCallback
 * registered with the active sign-in session (Session stand-in) while the activity is resumed. There
 * is no sign-in screen and nothing to save, so results and saved state pass through untouched.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper
{
	private final Session.StatusCallback	m_Callback;

	public UiLifecycleHelper( final Activity activity, final Session.StatusCallback callback )
	{
		// The activity is ignored, so a null one passes; the SDK's helper throws
		// IllegalArgumentException for it.
		m_Callback = callback;
	}

	/**
	 * Makes sure there is an active session that can be opened.
	 */
	public void onCreate( final Bundle savedInstanceState )
	{
		Session.getUsableActiveSession();
	}

	public void onResume()
	{
		if ( m_Callback != null )
		{
			Session.getUsableActiveSession().addCallback( m_Callback );
		}
	}

	public void onPause()
	{
		removeCallback();
	}

	public void onDestroy()
	{
		removeCallback();
	}

	/**
	 * The session lives in the process, so there is nothing to save.
	 */
	public void onSaveInstanceState( final Bundle outState )
	{
	}

	/**
	 * No sign-in activity is ever started, so no result is meant for the session.
	 */
	public void onActivityResult( final int requestCode, final int resultCode, final Intent data )
	{
	}

	private void removeCallback()
	{
		final Session	session = Session.getActiveSession();

		if ( ( session != null ) && ( m_Callback != null ) )
		{
			session.removeCallback( m_Callback );
		}
	}
}
