/*
 * Stand-in for the Facebook Android SDK 3.x (served by no registry): the error of a failed Graph
 * request (Request stand-in), such as an unopened session or a path the local photo folder can't answer.
 */
package com.facebook;

public class FacebookRequestError
{
	private final String	m_Message;

	FacebookRequestError( final String message )
	{
		m_Message = message;
	}

	@Override
	public String toString()
	{
		// The SDK's error prints the HTTP status, code, type and message in braces; this one
		// prints only the message.
		return ( "FacebookRequestError: " + m_Message );
	}
}
