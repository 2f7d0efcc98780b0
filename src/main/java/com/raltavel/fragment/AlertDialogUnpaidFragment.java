/*
 * Shows a dialog with a message, a checkbox and two buttons, and reports the user's choice to the
 * host activity. onAttach requires the activity to implement AlertDialogUnpaidFragmentDelegate,
 * onCreate copies the title and both texts from the arguments, and onCreateDialog builds the view.
 * The Play Store button and the OK button each dismiss the dialog and call the matching delegate
 * method with the checkbox state and this fragment's tag.
 */
package com.raltavel.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.raltavel.activity.R;
import com.raltavel.util.Verify;

public class AlertDialogUnpaidFragment extends SherlockDialogFragment {
    private String mTitle = "";
    private String mMessage = "";
    private String mCheckBoxMessage = "";
    private static final String TITLE_DIALOG = "title";
    private static final String MESSAGE_DIALOG = "message";
    private static final String MESSAGE_CHECKBOX_DIALOG ="message_cb";

    /**
     * Implemented by the host activity; the tag argument lets one activity tell apart several of
     * these dialogs shown under different fragment tags.
     */
    public interface AlertDialogUnpaidFragmentDelegate {
        void onOkPressed(boolean checked, String tag);
        void onGoToPlayStore(boolean checked, String tag);
    }

    public static AlertDialogUnpaidFragment newInstance(String title, String message, String checkBoxMessage) {
        AlertDialogUnpaidFragment frag = new AlertDialogUnpaidFragment();
        Bundle args = new Bundle();
        args.putString(TITLE_DIALOG, title);
        args.putString(MESSAGE_DIALOG, message);
        args.putString(MESSAGE_CHECKBOX_DIALOG, checkBoxMessage);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // getDelegate casts the activity without checking, so the interface is verified here,
        // before any button can be pressed.
        Verify.instanceOf(activity, AlertDialogUnpaidFragmentDelegate.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mTitle = args.getString(TITLE_DIALOG);
            mMessage = args.getString(MESSAGE_DIALOG);
            mCheckBoxMessage = args.getString(MESSAGE_CHECKBOX_DIALOG);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View checkBoxRoot = View.inflate(getActivity(), R.layout.alert_checkbox, null);

        final CheckBox checkBox = (CheckBox) checkBoxRoot.findViewById(R.id.alert_cb);
        TextView text = (TextView) checkBoxRoot.findViewById(R.id.text_unpaid_dialog);
        text.setText(mMessage);
        // Only up to API level 10 is the message forced to white; later versions keep the color
        // from the layout.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            text.setTextColor(Color.parseColor("#FFFFFF"));
        }
        checkBox.setText(mCheckBoxMessage);

        return new AlertDialog.Builder(getActivity())
                .setTitle(mTitle)
                .setView(checkBoxRoot)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_button_go_to_playstore,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dismiss();
                                // The checkbox is read at click time, so the delegate sees its
                                // final state.
                                getDelegate().onGoToPlayStore(checkBox.isChecked(), getTag());
                            }
                        }
                )
                .setNegativeButton(R.string.dialog_button_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dismiss();
                                getDelegate().onOkPressed(checkBox.isChecked(), getTag());
                            }
                        }
                ).create();
    }

    /**
     * Looked up on each call rather than stored, so after the activity is recreated and the
     * fragment reattached it returns the current activity.
     */
    private AlertDialogUnpaidFragmentDelegate getDelegate() {
        return (AlertDialogUnpaidFragmentDelegate) getSherlockActivity();
    }
}
