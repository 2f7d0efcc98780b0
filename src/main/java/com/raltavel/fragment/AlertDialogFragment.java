/*
 * Shows a title, a message and an OK button, built from fragment arguments so they survive
 * recreation. The call order is: onAttach checks the host type, onCreate copies the arguments into
 * fields, and onCreateDialog builds the dialog from those fields. Pressing OK dismisses the dialog
 * and then calls the host with this fragment's tag, so one host can run several of these dialogs
 * and tell them apart.
 */
package com.raltavel.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.raltavel.activity.R;
import com.raltavel.util.Verify;

/**
 * A title, a message and one OK button, which reports this fragment's tag to the host activity.
 * newInstance only sets arguments, so it may be called off the UI thread.
 */
public class AlertDialogFragment extends SherlockDialogFragment {
    /**
     * The empty defaults remain only when no arguments were set. Otherwise onCreate replaces them
     * with whatever the arguments hold.
     */
    private String mTitle = "";
    private String mMessage = "";
    private static final String TITLE_DIALOG = "title";
    private static final String MESSAGE_DIALOG = "message";

    /**
     * The host activity must implement this. The tag lets one host tell several of these dialogs
     * apart.
     */
    public interface AlertDialogFragmentDelegate {
        void onOkPressed(String tag);
    }

    /**
     * The arguments Bundle is kept by the fragment manager, unlike plain fields, so a recreated
     * fragment gets the same title and message.
     */
    public static AlertDialogFragment newInstance(String title, String message) {
        AlertDialogFragment frag = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString(TITLE_DIALOG, title);
        args.putString(MESSAGE_DIALOG, message);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // getDelegate() casts the host to the delegate.
        Verify.instanceOf(activity, AlertDialogFragmentDelegate.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mTitle = args.getString(TITLE_DIALOG);
            mMessage = args.getString(MESSAGE_DIALOG);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getSherlockActivity())
                .setTitle(mTitle)
                .setMessage(mMessage)
                .setPositiveButton(R.string.dialog_button_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The dialog is dismissed before the callback, so the host can
                                // show another dialog or finish without this one still open.
                                dismiss();
                                // getTag returns the tag this fragment was shown under; it is null
                                // if show was given none.
                                getDelegate().onOkPressed(getTag());
                            }
                        }
                ).create();
    }

    private AlertDialogFragmentDelegate getDelegate() {
        // This cast relies on onAttach having checked that the host implements the delegate.
        return (AlertDialogFragmentDelegate) getSherlockActivity();
    }
}
