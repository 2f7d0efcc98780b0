/*
 * Stand-in for the Facebook Android SDK 3.x (served by no registry): the answer of a Graph request
 * (Request stand-in): its JSON as a GraphObject, or an error.
 */
package com.facebook;

import com.facebook.model.GraphObject;

public class Response
{
	private final GraphObject			m_GraphObject;
	private final FacebookRequestError	m_Error;

	Response( final GraphObject graphObject, final FacebookRequestError error )
	{
		m_GraphObject = graphObject;
		m_Error = error;
	}

	public GraphObject getGraphObject()
	{
		return ( m_GraphObject );
	}

	public FacebookRequestError getError()
	{
		return ( m_Error );
	}
}
