/*
 * Stand-in for the Facebook Android SDK 3.x (served by no registry): the states of the sign-in
 * session stand-in (Session). Created, opened (again opened when permissions were added), closed.
 */
package com.facebook;

public enum SessionState
{
	/**
	 * The SDK's enum also has CREATED_TOKEN_LOADED, OPENING and CLOSED_LOGIN_FAILED, the last of
	 * which it counts as closed. Here a session goes from CREATED straight to OPENED.
	 */
	CREATED,
	OPENED,
	OPENED_TOKEN_UPDATED,
	CLOSED;

	public boolean isOpened()
	{
		return ( ( this == OPENED ) || ( this == OPENED_TOKEN_UPDATED ) );
	}

	public boolean isClosed()
	{
		return ( this == CLOSED );
	}
}
