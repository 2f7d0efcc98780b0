/*
 * Stand-in for the SwipeListView library (not served by any registry): what a SwipeListView tells its
 * listener about its rows. position is the adapter position of the row; right / toRight / fromRight
 * say whether the row's front view is (or was) moved to the right (false: to the left); action is the
 * swipe action set for that side; x is the front view's current horizontal offset in pixels.
 */
package com.fortysevendeg.swipelistview;

public interface SwipeListViewListener {

	void onOpened(int position, boolean toRight);

	void onClosed(int position, boolean fromRight);

	void onListChanged();

	void onMove(int position, float x);

	void onStartOpen(int position, int action, boolean right);

	void onStartClose(int position, boolean right);

	void onClickFrontView(int position);

	void onClickBackView(int position);

	void onDismiss(int[] reverseSortedPositions);
}
