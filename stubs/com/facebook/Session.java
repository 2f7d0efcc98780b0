/*
 * Stand-in for the Facebook Android SDK 3.x (served by no registry): the sign-in session. Signing in
 * is an outside service, so this is a plain stand-in: no credentials, nothing is sent anywhere. Log in
 * (LoginButton, UserSettingsFragment) opens the active session with the read permissions asked for,
 * log out closes it, a NewPermissionsRequest adds its permissions, and each change is told to the
 * registered StatusCallbacks with the session, its new state and a null exception. The active session
 * lives in the process only.
 */
package com.facebook;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session
{
	/**
	 * Told of every state change of the session it is registered with.
	 */
	public interface StatusCallback
	{
		void call( Session session, SessionState state, Exception exception );
	}

	/**
	 * Read permissions to add to an opened session.
	 */
	public static class NewPermissionsRequest
	{
		final List< String >	m_Permissions;

		public NewPermissionsRequest( final Activity activity, final List< String > permissions )
		{
			// The activity is ignored; in the SDK it is the activity the permission dialog is
			// started from.
			m_Permissions = new ArrayList< String >( permissions );
		}
	}

	private static Session					s_ActiveSession = null;

	private SessionState					m_State = SessionState.CREATED;
	private final List< String >			m_Permissions = new ArrayList< String >();
	private final List< StatusCallback >	m_Callbacks = new ArrayList< StatusCallback >();

	Session()
	{
	}

	public static Session getActiveSession()
	{
		return ( s_ActiveSession );
	}

	/**
	 * The active session, or a new one in its place when there is none or it is closed (a closed
	 * session does not open again). The callbacks registered with the closed one carry over.
	 */
	static Session getUsableActiveSession()
	{
		if ( ( s_ActiveSession == null ) || s_ActiveSession.m_State.isClosed() )
		{
			final Session	session = new Session();

			if ( s_ActiveSession != null )
			{
				session.m_Callbacks.addAll( s_ActiveSession.m_Callbacks );
			}
			s_ActiveSession = session;
		}

		return ( s_ActiveSession );
	}

	/**
	 * Log in: opens the active session (a new one if the active one is closed) with the given read
	 * permissions (none when null). An already opened session stays as it is.
	 */
	public static void logIn( final List< String > readPermissions )
	{
		final Session	session = getUsableActiveSession();

		if ( !session.isOpened() )
		{
			session.m_Permissions.clear();

			if ( readPermissions != null )
			{
				session.m_Permissions.addAll( readPermissions );
			}
			session.setState( SessionState.OPENED );
		}
	}

	/**
	 * Log out: closes the session and drops its permissions.
	 */
	public void close()
	{
		if ( !m_State.isClosed() )
		{
			m_Permissions.clear();
			setState( SessionState.CLOSED );
		}
	}

	public boolean isOpened()
	{
		return ( m_State.isOpened() );
	}

	public List< String > getPermissions()
	{
		return ( Collections.unmodifiableList( new ArrayList< String >( m_Permissions ) ) );
	}

	/**
	 * The user grants the permissions asked for. The answer comes on the main thread after this call
	 * has returned, as the answer of a permission dialog would.
	 */
	public void requestNewReadPermissions( final NewPermissionsRequest newPermissionsRequest )
	{
		new Handler( Looper.getMainLooper() ).post( new Runnable()
		{
			@Override
			public void run()
			{
				// The call itself checks nothing, and a session that is not open is skipped here
				// quietly. The SDK instead throws UnsupportedOperationException at once when asked
				// to re-authorize such a session.
				if ( isOpened() )
				{
					boolean	added = false;

					for ( final String permission : newPermissionsRequest.m_Permissions )
					{
						if ( !m_Permissions.contains( permission ) )
						{
							m_Permissions.add( permission );
							added = true;
						}
					}

					if ( added )
					{
						setState( SessionState.OPENED_TOKEN_UPDATED );
					}
				}
			}
		} );
	}

	public void addCallback( final StatusCallback callback )
	{
		if ( !m_Callbacks.contains( callback ) )
		{
			m_Callbacks.add( callback );
		}
	}

	public void removeCallback( final StatusCallback callback )
	{
		m_Callbacks.remove( callback );
	}

	private void setState( final SessionState state )
	{
		m_State = state;

		// A copy, as a callback may register or remove callbacks.
		for ( final StatusCallback callback : new ArrayList< StatusCallback >( m_Callbacks ) )
		{
			callback.call( this, state, null );
		}
	}
}
