/*
 * Stand-in for the SlidingMenu library (not served by any registry): the sliding menu view. It is a
 * FrameLayout holding the behind view (the menu, at the left) under the content. Opening slides the
 * content to the right by the menu's width less the behind offset, so that the behind view shows at the
 * left and the rest of the content stays visible at the right; closing slides it back. A shadow of the
 * given width is drawn at the content's left edge and the behind view is darkened by the fade degree
 * while the content covers it. Moves are instant (no animation), so runs under Robolectric are
 * deterministic. With TOUCHMODE_MARGIN a drag to the right that starts at the content's left edge
 * opens the menu; while it is open a tap or a drag on the visible content closes it.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	/** The behind view lies at the left of the content (the only side this stand-in has). */
	public static final int LEFT = 0;
	/** Touch mode: a drag from the content's left edge opens the menu. */
	public static final int TOUCHMODE_MARGIN = 0;

	/** Width of the left edge of the content where a drag opens the menu, in dp. */
	private static final int MARGIN_DP = 32;

	private final FrameLayout behindFrame;
	private final FrameLayout aboveFrame;
	private final Paint fadePaint = new Paint();
	private final int touchSlop;
	private final int marginWidth;

	private int touchModeAbove = TOUCHMODE_MARGIN;
	private int behindOffset;
	private int shadowWidth;
	private Drawable shadow;
	private float fadeDegree;
	private boolean menuShowing;

	private float downX;
	private float downY;
	private boolean tracking;
	private boolean dragging;

	public SlidingMenu(Context context) {
		super(context);
		behindFrame = new FrameLayout(context);
		behindFrame.setVisibility(View.INVISIBLE);
		aboveFrame = new FrameLayout(context);
		addView(behindFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(aboveFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		fadePaint.setColor(Color.BLACK);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		marginWidth = (int) (MARGIN_DP * context.getResources().getDisplayMetrics().density);
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		shadow = getContext().getResources().getDrawable(resId, getContext().getTheme());
		invalidate();
	}

	/** The part of the content that stays visible at the right while the menu is open. */
	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		((LayoutParams) behindFrame.getLayoutParams()).rightMargin = behindOffset;
		behindFrame.requestLayout();
		applyPosition();
	}

	public void setFadeDegree(float degree) {
		fadeDegree = degree;
		invalidate();
	}

	/**
	 * Any mode but TOUCHMODE_MARGIN stops drags from opening the menu here, while the library's
	 * TOUCHMODE_FULLSCREEN opens it from a drag anywhere on the content.
	 */
	public void setTouchModeAbove(int touchMode) {
		touchModeAbove = touchMode;
	}

	/**
	 * The argument is ignored and the menu always lies at the left, unlike the library, where
	 * RIGHT and LEFT_RIGHT put a menu at the right too.
	 */
	public void setMode(int mode) {
		// LEFT, the only side this stand-in has
	}

	/** Used by SlidingFragmentActivity: puts the menu's view behind the content. */
	public void setBehindContent(View view) {
		behindFrame.removeAllViews();
		behindFrame.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Used by SlidingFragmentActivity: adds a view to the content that slides. */
	public void addContent(View view) {
		aboveFrame.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Opens the menu when it is closed, closes it when it is open. */
	public void toggle() {
		menuShowing = !menuShowing;
		applyPosition();
	}

	private int openWidth() {
		return Math.max(0, getWidth() - behindOffset);
	}

	private void applyPosition() {
		moveContent(menuShowing ? openWidth() : 0);
	}

	private void moveContent(float x) {
		aboveFrame.setTranslationX(x);
		behindFrame.setVisibility(x > 0 ? View.VISIBLE : View.INVISIBLE);
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (!dragging) {
			applyPosition();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return track(ev) || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean mine = track(ev);
		// a touch on the left edge that no child took: keep it, it may become a drag
		return mine || (ev.getActionMasked() == MotionEvent.ACTION_DOWN && tracking)
				|| super.onTouchEvent(ev);
	}

	/**
	 * Follows one gesture. Returns true while the gesture is the menu's own: a drag from the left edge
	 * of the closed content, or any touch on the content while the menu is open.
	 */
	private boolean track(MotionEvent ev) {
		float contentLeft = aboveFrame.getLeft() + aboveFrame.getTranslationX();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			dragging = false;
			if (menuShowing) {
				tracking = downX >= contentLeft;
				return tracking;
			}
			tracking = touchModeAbove == TOUCHMODE_MARGIN && downX < contentLeft + marginWidth;
			return false;
		case MotionEvent.ACTION_MOVE:
			if (!tracking) {
				return false;
			}
			float dx = ev.getX() - downX;
			if (!dragging) {
				if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(ev.getY() - downY)
						|| (!menuShowing && dx < 0)) {
					if (!menuShowing && Math.abs(ev.getY() - downY) > touchSlop) {
						tracking = false;
					}
					return menuShowing;
				}
				dragging = true;
				behindFrame.setVisibility(View.VISIBLE);
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
			}
			float start = menuShowing ? openWidth() : 0;
			moveContent(Math.max(0, Math.min(openWidth(), start + dx)));
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!tracking) {
				return false;
			}
			tracking = false;
			if (dragging) {
				dragging = false;
				menuShowing = aboveFrame.getTranslationX() * 2 > openWidth();
			} else if (menuShowing) {
				menuShowing = false;
			} else {
				return false;
			}
			applyPosition();
			return true;
		default:
			return tracking && (dragging || menuShowing);
		}
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean more = super.drawChild(canvas, child, drawingTime);
		if (child == behindFrame && fadeDegree > 0 && openWidth() > 0) {
			float shown = Math.min(1f, aboveFrame.getTranslationX() / openWidth());
			fadePaint.setAlpha((int) (255 * fadeDegree * (1f - shown)));
			canvas.drawRect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom(), fadePaint);
		}
		return more;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (shadow != null && shadowWidth > 0) {
			int edge = (int) (aboveFrame.getLeft() + aboveFrame.getTranslationX());
			shadow.setBounds(edge - shadowWidth, aboveFrame.getTop(), edge, aboveFrame.getBottom());
			shadow.draw(canvas);
		}
	}
}
