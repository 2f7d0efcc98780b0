/*
 * Stand-in for the legacy Google AdMob SDK (com.google.ads, served by no registry): a request for an
 * ad. Ads are an outside service; the AdView stand-in loads nothing, so a request carries nothing.
 */
package com.google.ads;

/**
 * Unlike the library's request, this one takes no keywords or test devices.
 */
public class AdRequest {

	public AdRequest() {
	}
}
