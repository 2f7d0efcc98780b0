/*
 * Stand-in for the legacy Google AdMob SDK (com.google.ads, served by no registry): the banner view,
 * usable from layout XML. Ads are an outside service, so it is a plain stand-in: an empty banner area
 * (320 x 50 dp unless the layout sets its size) that loads nothing.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	private static final int BANNER_WIDTH_DP = 320;
	private static final int BANNER_HEIGHT_DP = 50;

	/**
	 * Layout attributes such as ads:adSize and ads:adUnitId, which the library's view reads, are
	 * ignored here.
	 */
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Loads nothing: the banner area stays empty. */
	public void loadAd(AdRequest adRequest) {
	}

	/** Releases nothing: nothing was loaded. */
	public void destroy() {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (BANNER_WIDTH_DP * density), widthMeasureSpec),
				resolveSize((int) (BANNER_HEIGHT_DP * density), heightMeasureSpec));
	}
}
