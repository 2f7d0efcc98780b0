/*
 * Shows an alert dialog with a title, a message, a "don't show again" checkbox and an optional OK
 * and Cancel button. It reports which button was pressed to the host activity, together with the
 * checkbox state. newInstance stores the settings in the fragment arguments, onCreate copies them
 * into fields, and onCreateDialog builds the dialog from those fields. Each callback passes the
 * fragment tag, so one activity can tell several of these dialogs apart.
 */
package com.raltavel.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.raltavel.activity.R;
import com.raltavel.util.Verify;

public class DontShowAgainDialog extends SherlockDialogFragment {
	private static final String TITLE_DIALOG = "title";
	private static final String MESSAGE_DIALOG = "message";
	private static final String OK_BUTTON_DIALOG = "ok_button";
	private static final String CANCEL_BUTTON_DIALOG = "cancel_button";

	/**
	 * These defaults apply only when the fragment has no arguments: empty title and message, OK
	 * shown and Cancel hidden.
	 */
	private String mTitle = "";
	private String mMessage = "";
	private boolean mShowOkButton = true;
	private boolean mShowCancelButton = false;
	/**
	 * Set in onCreateDialog and read by the button listeners at click time, so the reported value
	 * is whatever the user left checked.
	 */
	private CheckBox mDontShowAgainCheckBox;

	/**
	 * The interface listener of <code>DontShowAgainDialog</code> events.
	 */
	public interface DontShowAgainDialogFragmentDelegate {
		/**
		 * When ok button is clicked.
		 * @param tag tag
		 * @param dontShowAgain don't show again checkbox value
		 */
		void onOkPressed(String tag, boolean dontShowAgain);

		/**
		 * When cancel button is clicked.
		 * @param tag tag
		 * @param dontShowAgain don't show again checkbox value
		 */
		void onCancelPressed(String tag, boolean dontShowAgain);
	}

	/**
	 * Create a new instance of <code>DontShowAgainDialog</code>.
	 * @param title dialog title
	 * @param message dialog message
	 * @param showOkButton display ok button
	 * @param showCancelButton display cancel button
	 * @return instance
	 */
	public static DontShowAgainDialog newInstance(String title, String message, boolean showOkButton, boolean showCancelButton) {
		// The settings go into the arguments bundle rather than into fields because the framework
		// restores arguments when it recreates the fragment, while fields would be lost.
		DontShowAgainDialog frag = new DontShowAgainDialog();

		Bundle args = new Bundle();
		args.putString(TITLE_DIALOG, title);
		args.putString(MESSAGE_DIALOG, message);
		args.putBoolean(OK_BUTTON_DIALOG, showOkButton);
		args.putBoolean(CANCEL_BUTTON_DIALOG, showCancelButton);

		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

        // enforce activity to implement interface
        Verify.instanceOf(activity, DontShowAgainDialogFragmentDelegate.class);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getArguments();
		if (extras != null) {
			mTitle = extras.getString(TITLE_DIALOG);
			mMessage = extras.getString(MESSAGE_DIALOG);
			// getBoolean returns false for a missing key, but newInstance always writes both keys,
			// so these values reflect the caller's choices.
			mShowOkButton = extras.getBoolean(OK_BUTTON_DIALOG);
			mShowCancelButton = extras.getBoolean(CANCEL_BUTTON_DIALOG);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater factory = LayoutInflater.from(getSherlockActivity());
		// The view is inflated without a parent, so the layout parameters of its root are not
		// applied and the dialog sizes the view itself.
		final View newView = factory.inflate(
				R.layout.dont_show_again_dialog_checkbox, null);
		mDontShowAgainCheckBox = (CheckBox) newView.findViewById(R.id.skip);
		TextView text = (TextView) newView.findViewById(R.id.text_mms_dialog);
		text.setText(mMessage);
		// force white message text on older platforms
		if (Build.VERSION.SDK_INT <= 10) {
			text.setTextColor(Color.parseColor("#FFFFFF"));
		}

		//create dialog
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
				getSherlockActivity()).setView(newView).setTitle(mTitle);

		// If both flags are false the dialog has no buttons and can only be closed by back or a
		// touch outside. This class has no cancel handler, so nothing is reported to the delegate
		// in that case.
		if (mShowOkButton == true) {
			dialogBuilder = dialogBuilder.setPositiveButton(R.string.dialog_button_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The delegate is told before dismiss, while the checkbox still holds
							// the user's choice.
							getDelegate().onOkPressed(getTag(), mDontShowAgainCheckBox.isChecked());
							dismiss();
						}
					});
		}

		if (mShowCancelButton == true) {
			dialogBuilder = dialogBuilder.setNegativeButton(R.string.cancel_button,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							getDelegate().onCancelPressed(getTag(), mDontShowAgainCheckBox.isChecked());
							dismiss();
						}
					});
		}

		return dialogBuilder.create();
	}

	private DontShowAgainDialogFragmentDelegate getDelegate() {
		// The cast relies on the host activity implementing the delegate interface, which onAttach
		// passes to Verify.instanceOf when the fragment attaches.
		return ((DontShowAgainDialogFragmentDelegate) getSherlockActivity());
	}
}
