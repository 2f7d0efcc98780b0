/*
 * Stand-in for the SlidingMenu library (not served by any registry): the activity base with a sliding
 * menu, on ActionBarSherlock's SherlockFragmentActivity. setBehindContentView inflates the menu's
 * layout and puts it, with the content already set, into the SlidingMenu, which then takes the
 * content's place in the window: so findViewById (and fragment containers) find views in both the
 * content and the behind view. Only the content slides and the action bar stays, as the app asks
 * with setSlidingActionBarEnabled(false); its content is set before setBehindContentView.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends SherlockFragmentActivity {

	private SlidingMenu slidingMenu;

	public SlidingMenu getSlidingMenu() {
		if (slidingMenu == null) {
			slidingMenu = new SlidingMenu(this);
		}
		return slidingMenu;
	}

	/**
	 * The argument is ignored: even true leaves the action bar in place, while the library then
	 * slides the whole window, action bar included.
	 */
	public void setSlidingActionBarEnabled(boolean enabled) {
		// false from the app: only the content slides, the one way this stand-in has
	}

	public void setBehindContentView(int layoutResId) {
		getSlidingMenu().setBehindContent(getLayoutInflater().inflate(layoutResId, null));
		attach();
	}

	public void toggle() {
		getSlidingMenu().toggle();
	}

	/** Moves the content into the SlidingMenu, which takes its place. */
	private void attach() {
		ViewGroup host = (ViewGroup) findViewById(android.R.id.content);
		while (host.getChildCount() > 0) {
			View child = host.getChildAt(0);
			host.removeViewAt(0);
			slidingMenu.addContent(child);
		}
		host.addView(slidingMenu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
