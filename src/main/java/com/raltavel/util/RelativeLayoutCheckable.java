/*
 * Keeps a list row's checked flag and mirrors it into a CheckedTextView child, which is looked up
 * once inflation finishes. setChecked may run before onFinishInflate, so mChecked is the source of
 * truth and is pushed to the box once the box is found. toggle goes through setChecked, which
 * keeps the flag and the box in step.
 */
package com.raltavel.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.RelativeLayout;

import com.raltavel.activity.R;

/**
 * Root of contact_data_list_item. A checkable list (CHOICE_MODE_MULTIPLE) sets the row's checked
 * state here, and it is passed on to the child CheckedTextView item_checkbox. A tap on the box
 * itself toggles the row and is reported through OnCheckBoxClickedListener with the new state;
 * the list's own check state is the listener's to set.
 */
public class RelativeLayoutCheckable extends RelativeLayout implements Checkable {

	private boolean mChecked;
	private CheckedTextView mCheckBox;
	private OnCheckBoxClickedListener mOnCheckBoxClickedListener;

	public interface OnCheckBoxClickedListener {
		void onCheckBoxClicked(boolean isChecked);
	}

	public RelativeLayoutCheckable(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// findViewById returns null when the layout has no item_checkbox. The row then still
		// tracks its state, but there is no box to tap.
		mCheckBox = (CheckedTextView) findViewById(R.id.item_checkbox);
		if (mCheckBox != null) {
			mCheckBox.setChecked(mChecked);
			mCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener hears the state after the toggle; for example, tapping an
					// unchecked row reports true.
					toggle();
					if (mOnCheckBoxClickedListener != null) {
						mOnCheckBoxClickedListener.onCheckBoxClicked(mChecked);
					}
				}
			});
		}
	}

	public void setOnCheckBoxClickedListener(OnCheckBoxClickedListener listener) {
		mOnCheckBoxClickedListener = listener;
	}

	@Override
	public void setChecked(boolean checked) {
		mChecked = checked;
		if (mCheckBox != null) {
			mCheckBox.setChecked(checked);
		}
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}
}
