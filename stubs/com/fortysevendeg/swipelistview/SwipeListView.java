/*
 * Stand-in for the SwipeListView library (not served by any registry): a ListView whose rows slide
 * sideways to reveal a view underneath. Each row (the adapter's view) must be a ViewGroup with two
 * overlapping children: the FIRST child is the back view, the SECOND the front view drawn over it
 * (e.g. a FrameLayout). Rows with another shape just don't swipe.
 *
 * Rows swipe only to the left, as the app's swipe mode (3) asks. A drag to the left on a row (past
 * the touch slop, more sideways than up or down) moves its front view with the finger; on release the
 * row opens when the front view moved at least half way, else it closes. Open, the front view stays
 * moved left by setOffsetLeft's offset (0 or more than the row's width: the whole width), so that many
 * pixels of the back view show at the row's right edge. The back view is hidden while its row is
 * closed, so taps on a closed row reach the front / the row. One row is open at a time: a touch
 * elsewhere on the list closes it (and does nothing else), a tap on its front view closes it, a drag
 * moves it back, a vertical scroll or a change of the list's data closes it. With
 * setSwipeOpenOnLongPress(true) a long press opens a closed row. Moves are instant (no animation), so
 * runs under Robolectric are deterministic. The only swipe action is SWIPE_ACTION_REVEAL, so onDismiss
 * is never called.
 */
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class SwipeListView extends ListView {

	/** Swipe action: the front view moves aside and the back view shows. */
	public static final int SWIPE_ACTION_REVEAL = 0;

	private static final int GESTURE_NONE = 0;
	/** Down on the list, not decided yet: may become a tap, a swipe, a scroll or a long press. */
	private static final int GESTURE_PENDING = 1;
	private static final int GESTURE_SWIPING = 2;
	/** Touch while a row is open and not on its back view: it closes that row. */
	private static final int GESTURE_CLOSING = 3;
	/** The rest of a gesture whose long press opened a row. */
	private static final int GESTURE_CONSUMED = 4;
	/** Moved past the slop without swiping (a scroll, or a sideways move no row takes): not a tap. */
	private static final int GESTURE_MOVED = 5;

	private final int touchSlop;
	private SwipeListViewListener listener;
	private int swipeActionLeft = SWIPE_ACTION_REVEAL;
	private int offsetLeft;
	private boolean openOnLongPress;
	private ListAdapter adapter;

	private int openPosition = INVALID_POSITION;

	private int gesture = GESTURE_NONE;
	private float downX;
	private float downY;
	private int downPosition = INVALID_POSITION;
	private boolean downWasOpen;

	private final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			listChanged();
		}

		@Override
		public void onInvalidated() {
			listChanged();
		}
	};

	private final Runnable longPress = new Runnable() {
		@Override
		public void run() {
			openByLongPress();
		}
	};

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setSwipeListViewListener(SwipeListViewListener listener) {
		this.listener = listener;
	}

	public void setSwipeMode(int swipeMode) {
		// the app's mode 3: rows swipe only to the left, the one way this stand-in has
	}

	public void setSwipeActionLeft(int swipeActionLeft) {
		this.swipeActionLeft = swipeActionLeft;
	}

	/** How far (pixels) a row's front view moves left when the row opens by a left swipe. */
	public void setOffsetLeft(int offsetLeft) {
		// In the library, the left offset is the part of the front view that stays in sight, so an
		// open row moves by its width less the offset. Here the front view moves by the offset
		// itself.
		this.offsetLeft = offsetLeft;
	}

	public void setOffsetRight(int offsetRight) {
		// rows open only to the left
	}

	public void setAnimationTime(int animationTime) {
		// moves are instant
	}

	public void setSwipeOpenOnLongPress(boolean openOnLongPress) {
		this.openOnLongPress = openOnLongPress;
	}

	/** Number of rows checked (choice mode). */
	public int getCountSelected() {
		return getCheckedItemCount();
	}

	/** Unchecks all rows (choice mode). */
	public void unselectedChoiceStates() {
		clearChoices();
		requestLayout();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(dataObserver);
		}
		openPosition = INVALID_POSITION;
		super.setAdapter(adapter);
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(dataObserver);
		}
	}

	private void listChanged() {
		openPosition = INVALID_POSITION;
		if (listener != null) {
			listener.onListChanged();
		}
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		syncRows();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean mine = track(ev);
		boolean list = super.onInterceptTouchEvent(ev);
		return mine || list;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return track(ev) || super.onTouchEvent(ev);
	}

	/** Follows one gesture; returns true when the gesture (from this event on) is the swiping's own. */
	private boolean track(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			return down(ev.getX(), ev.getY());
		case MotionEvent.ACTION_MOVE:
			return move(ev.getX(), ev.getY());
		case MotionEvent.ACTION_UP:
			return up(false);
		case MotionEvent.ACTION_CANCEL:
			return up(true);
		default:
			return gesture == GESTURE_SWIPING || gesture == GESTURE_CLOSING || gesture == GESTURE_CONSUMED;
		}
	}

	private boolean down(float x, float y) {
		removeCallbacks(longPress);
		syncRows();
		downX = x;
		downY = y;
		downPosition = pointToPosition((int) x, (int) y);
		if (openPosition != INVALID_POSITION) {
			if (downPosition == openPosition && onBackView(openPosition, x)) {
				gesture = GESTURE_PENDING;
				return false;
			}
			gesture = GESTURE_CLOSING;
			// on the open row's front view the row still sees the touch until it turns out to be a drag
			return downPosition != openPosition;
		}
		gesture = GESTURE_PENDING;
		if (openOnLongPress && front(rowAt(downPosition)) != null) {
			postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
		}
		return false;
	}

	private boolean move(float x, float y) {
		float dx = x - downX;
		float dy = y - downY;
		if (gesture == GESTURE_SWIPING) {
			View row = rowAt(downPosition);
			View front = front(row);
			if (front != null) {
				int reveal = reveal(row);
				float t = Math.max(-reveal, Math.min(0, (downWasOpen ? -reveal : 0) + dx));
				front.setTranslationX(t);
				if (listener != null) {
					listener.onMove(downPosition, t);
				}
			}
			return true;
		}
		if (gesture != GESTURE_PENDING && gesture != GESTURE_CLOSING) {
			return gesture == GESTURE_CONSUMED;
		}
		if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) && canSwipe(downPosition, dx > 0)) {
			startSwipe();
			return true;
		}
		if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
			removeCallbacks(longPress);
			if (gesture == GESTURE_PENDING) {
				gesture = GESTURE_MOVED;
				if (Math.abs(dy) > touchSlop) {
					closeOpenRow();
				}
				return false;
			}
		}
		return gesture == GESTURE_CLOSING && downPosition != openPosition;
	}

	private boolean up(boolean cancelled) {
		removeCallbacks(longPress);
		int was = gesture;
		gesture = GESTURE_NONE;
		switch (was) {
		case GESTURE_SWIPING:
			settle();
			return true;
		case GESTURE_CLOSING:
			closeOpenRow();
			cancelListTouch();
			return true;
		case GESTURE_CONSUMED:
			return true;
		case GESTURE_PENDING:
			if (!cancelled && listener != null && downPosition != INVALID_POSITION) {
				if (downPosition == openPosition) {
					listener.onClickBackView(downPosition);
				} else {
					listener.onClickFrontView(downPosition);
				}
			}
			return false;
		default:
			return false;
		}
	}

	private boolean canSwipe(int position, boolean right) {
		if (front(rowAt(position)) == null) {
			return false;
		}
		if (openPosition != INVALID_POSITION) {
			return position == openPosition;
		}
		return !right;
	}

	private void startSwipe() {
		removeCallbacks(longPress);
		cancelListTouch();
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		gesture = GESTURE_SWIPING;
		downWasOpen = downPosition == openPosition;
		if (downWasOpen) {
			if (listener != null) {
				listener.onStartClose(downPosition, false);
			}
		} else {
			back(rowAt(downPosition)).setVisibility(View.VISIBLE);
			if (listener != null) {
				listener.onStartOpen(downPosition, swipeActionLeft, false);
			}
		}
	}

	/** End of a drag: the row opens when its front view moved at least half way, else it closes. */
	private void settle() {
		View row = rowAt(downPosition);
		View front = front(row);
		if (front == null) {
			openPosition = INVALID_POSITION;
			return;
		}
		int reveal = reveal(row);
		boolean open = reveal > 0 && Math.abs(front.getTranslationX()) * 2 >= reveal;
		openPosition = open ? downPosition : INVALID_POSITION;
		place(row, open);
		if (listener != null) {
			if (open) {
				listener.onOpened(downPosition, false);
			} else {
				listener.onClosed(downPosition, false);
			}
		}
	}

	private void openByLongPress() {
		View row = rowAt(downPosition);
		if (gesture != GESTURE_PENDING || openPosition != INVALID_POSITION || front(row) == null) {
			return;
		}
		cancelListTouch();
		gesture = GESTURE_CONSUMED;
		if (listener != null) {
			listener.onStartOpen(downPosition, swipeActionLeft, false);
		}
		openPosition = downPosition;
		place(row, true);
		if (listener != null) {
			listener.onOpened(downPosition, false);
		}
	}

	private void closeOpenRow() {
		if (openPosition == INVALID_POSITION) {
			return;
		}
		int position = openPosition;
		openPosition = INVALID_POSITION;
		if (listener != null) {
			listener.onStartClose(position, false);
		}
		View row = rowAt(position);
		if (front(row) != null) {
			place(row, false);
		}
		if (listener != null) {
			listener.onClosed(position, false);
		}
	}

	/** Puts every shown row in its state: the open one moved aside, the others closed. */
	private void syncRows() {
		int first = getFirstVisiblePosition();
		for (int i = 0; i < getChildCount(); i++) {
			int position = first + i;
			View row = getChildAt(i);
			if (front(row) != null && !(gesture == GESTURE_SWIPING && position == downPosition)) {
				place(row, position == openPosition);
			}
		}
	}

	private void place(View row, boolean open) {
		front(row).setTranslationX(open ? -reveal(row) : 0);
		back(row).setVisibility(open ? View.VISIBLE : View.INVISIBLE);
	}

	/** True when x (list coordinates) falls on the shown part of the open row's back view. */
	private boolean onBackView(int position, float x) {
		View row = rowAt(position);
		View front = front(row);
		if (front == null) {
			return false;
		}
		float rowX = x - row.getLeft();
		return rowX < front.getLeft() + front.getTranslationX()
				|| rowX >= front.getRight() + front.getTranslationX();
	}

	private int reveal(View row) {
		int width = row.getWidth();
		return offsetLeft <= 0 || (width > 0 && offsetLeft > width) ? width : offsetLeft;
	}

	private View rowAt(int position) {
		if (position == INVALID_POSITION) {
			return null;
		}
		return getChildAt(position - getFirstVisiblePosition());
	}

	private static View front(View row) {
		if (row instanceof ViewGroup && ((ViewGroup) row).getChildCount() >= 2) {
			return ((ViewGroup) row).getChildAt(1);
		}
		return null;
	}

	private static View back(View row) {
		return ((ViewGroup) row).getChildAt(0);
	}

	/** Ends what the ListView itself made of the gesture (pressed row, tap, long press). */
	private void cancelListTouch() {
		MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
		super.onTouchEvent(cancel);
		cancel.recycle();
	}
}
