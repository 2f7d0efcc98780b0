/*
 * Stand-in for the Facebook Android SDK 3.x (served by no registry): the log-in / log-out button,
 * usable from layout XML. Signing in is an outside service, so a tap only opens the active session
 * (Session stand-in) with the read permissions given by UserSettingsFragment, or closes it when it is
 * open. Its text follows the session: "Log in" or "Log out".
 */
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.SessionState;

import java.util.List;

public class LoginButton extends Button
{
	/**
	 * Read permissions a log in asks for; set by UserSettingsFragment.
	 */
	List< String >	m_ReadPermissions = null;

	private final Session.StatusCallback	m_Callback = new Session.StatusCallback()
	{
		@Override
		public void call( final Session session, final SessionState state, final Exception exception )
		{
			updateText();
		}
	};

	public LoginButton( final Context context )
	{
		this( context, null );
	}

	public LoginButton( final Context context, final AttributeSet attrs )
	{
		super( context, attrs );

		setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( final View view )
			{
				final Session	session = Session.getActiveSession();

				if ( ( session != null ) && session.isOpened() )
				{
					// An open session closes at once here, whereas the SDK's button first asks in
					// a dialog whether to log out.
					session.close();
				}
				else
				{
					Session.logIn( m_ReadPermissions );
				}
				updateText();
			}
		} );
		updateText();
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		final Session	session = Session.getActiveSession();

		if ( session != null )
		{
			session.addCallback( m_Callback );
		}
		updateText();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		final Session	session = Session.getActiveSession();

		if ( session != null )
		{
			session.removeCallback( m_Callback );
		}

		super.onDetachedFromWindow();
	}

	private void updateText()
	{
		final Session	session = Session.getActiveSession();

		setText( ( ( session != null ) && session.isOpened() ) ? "Log out" : "Log in" );
	}
}
