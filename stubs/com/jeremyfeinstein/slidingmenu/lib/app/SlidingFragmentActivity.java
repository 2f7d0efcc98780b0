/*
 * Stand-in for the SlidingMenu library (not served by any registry): the activity base with a sliding
 * menu, on ActionBarSherlock's SherlockFragmentActivity. setBehindContentView inflates the menu's
 * layout and puts it, with the content already set, into the SlidingMenu, which then takes the
 * content's place in the window: so findViewById (and fragment containers) find views in both the
 * content and the behind view. With setSlidingActionBarEnabled(false) (to be called before
 * setBehindContentView) only the content slides and the action bar stays; otherwise the whole window
 * root slides (the choice is fixed once the behind view is set). A setContentView after that goes into
 * the sliding content.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends SherlockFragmentActivity {

	private SlidingMenu slidingMenu;
	private boolean slidingActionBarEnabled = true;
	private boolean attached;

	public SlidingMenu getSlidingMenu() {
		if (slidingMenu == null) {
			slidingMenu = new SlidingMenu(this);
		}
		return slidingMenu;
	}

	public void setSlidingActionBarEnabled(boolean enabled) {
		if (!attached) {
			slidingActionBarEnabled = enabled;
		}
	}

	public void setBehindContentView(int layoutResId) {
		getSlidingMenu().setBehindContent(getLayoutInflater().inflate(layoutResId, null));
		attach();
	}

	public void toggle() {
		getSlidingMenu().toggle();
	}

	/** Moves what the window shows (the content, or the whole root) into the SlidingMenu. */
	private void attach() {
		if (attached) {
			return;
		}
		attached = true;
		ViewGroup host;
		if (slidingActionBarEnabled) {
			host = (ViewGroup) getWindow().getDecorView();
			View root = host.getChildAt(0);
			host.removeView(root);
			slidingMenu.addContent(root);
		} else {
			host = (ViewGroup) findViewById(android.R.id.content);
			while (host.getChildCount() > 0) {
				View child = host.getChildAt(0);
				host.removeViewAt(0);
				slidingMenu.addContent(child);
			}
		}
		host.addView(slidingMenu, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** True when the content (not the window root) was moved into the SlidingMenu. */
	private boolean contentWrapped() {
		return attached && !slidingActionBarEnabled;
	}

	@Override
	public void setContentView(int layoutResId) {
		if (contentWrapped()) {
			setContentView(getLayoutInflater().inflate(layoutResId, null));
		} else {
			super.setContentView(layoutResId);
		}
	}

	@Override
	public void setContentView(View view) {
		if (contentWrapped()) {
			slidingMenu.setContent(view);
		} else {
			super.setContentView(view);
		}
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		if (contentWrapped()) {
			slidingMenu.setContent(view);
		} else {
			super.setContentView(view, params);
		}
	}
}
