/*
 * Shows a DatePickerDialog preset from the year, month and day stored in the arguments and sends
 * the chosen date to the host activity, which onAttach requires to implement
 * DatePickerDialog.OnDateSetListener. Below Jelly Bean the activity is handed to the dialog as its
 * listener. From Jelly Bean on the dialog gets no listener but custom OK and Cancel buttons, and
 * only OK reads the picker and calls the activity's onDateSet.
 */
package com.raltavel.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.widget.DatePicker;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.raltavel.activity.R;
import com.raltavel.util.Verify;

/**
 * A dialog fragment which contains a DatePicker widget.
 */
public class DatePickerFragment extends SherlockDialogFragment {
    public static final String YEAR_KEY = "dlg_year_key";
    public static final String MONTH_KEY = "dlg_month_key";
    public static final String DAY_KEY = "dlg_day_key";

    /**
     * @param year  The initial year displayed in the DatePicker.
     * @param month The initial month [0-11] displayed in the DatePicker.
     * @param day   The initial day of month [1-31] displayed in the DatePicker.
     * @return A new {@link DatePickerFragment} instance.
     */
    public static DatePickerFragment newInstance(int year, int month, int day) {
        DatePickerFragment frag = new DatePickerFragment();
        Bundle args = new Bundle();

        args.putInt(YEAR_KEY, year);
        // Month is zero-based, so March is stored as 2 and passed to the dialog unchanged.
        args.putInt(MONTH_KEY, month);
        args.putInt(DAY_KEY, day);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Verify.instanceOf(activity, DatePickerDialog.OnDateSetListener.class);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // newInstance must have created the fragment, because the three values are read from the
        // arguments without a null check.
        Bundle args = getArguments();

        int year = args.getInt(YEAR_KEY);
        int month = args.getInt(MONTH_KEY);
        int day = args.getInt(DAY_KEY);
        DatePickerDialog datePickerDialog;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            datePickerDialog = new DatePickerDialog(getSherlockActivity(),
                    (DatePickerDialog.OnDateSetListener) getSherlockActivity(), year, month, day);
        } else {
            // With a null listener the dialog reports nothing itself, so the date reaches the
            // activity only through the OK button set below.
            datePickerDialog = new DatePickerDialog(getSherlockActivity(), null, year, month, day);

            // A final copy is needed because datePickerDialog is assigned in both branches and so
            // cannot be captured by the anonymous listeners.
            final DatePickerDialog pickerDialog = datePickerDialog;

            datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    getResources().getString(R.string.dialog_button_ok),
                    new DialogInterface.OnClickListener() {
                        // getDatePicker needs API level 11, and this branch runs only from Jelly
                        // Bean on.
                        @SuppressLint("NewApi")
						@Override
                        public void onClick(DialogInterface dialog, int which) {
                            DatePickerDialog.OnDateSetListener dateSetListener =
                                    (DatePickerDialog.OnDateSetListener) getSherlockActivity();
                            DatePicker datePicker = pickerDialog.getDatePicker();

                            dateSetListener.onDateSet(
                                    datePicker, datePicker.getYear(), datePicker.getMonth(),
                                    datePicker.getDayOfMonth());

                            pickerDialog.dismiss();
                        }
                    });

            datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    getResources().getString(R.string.cancel_button),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Dismisses without calling onDateSet, so cancelling sends no date to
                            // the activity.
                            pickerDialog.dismiss();
                        }
                    });
        }

        return datePickerDialog;
    }
}
