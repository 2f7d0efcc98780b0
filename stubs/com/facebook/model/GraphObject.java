/*
 * Stand-in for the Facebook Android SDK 3.x (served by no registry): an object of the Graph stand-in
 * (Request), giving its JSON.
 */
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject
{
	/**
	 * Only getInnerJSONObject here; the SDK's GraphObject also has getProperty, setProperty, asMap
	 * and cast.
	 */
	JSONObject getInnerJSONObject();
}
