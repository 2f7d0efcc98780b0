/*
 * Asks the user for a secret word in a text field and, when it matches a fixed value, stores a
 * premium flag in the default shared preferences. The arguments carry the title and message, and
 * onCreate copies them into fields. onCreateDialog builds a dialog whose button listeners write
 * the flag, show a toast and then notify the host activity. The delegate learns only which button
 * was used, not whether the word matched.
 */
package com.raltavel.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.raltavel.activity.R;

public class EnablePremiumHackDialog extends SherlockDialogFragment {
	private static final String TITLE_DIALOG = "title";
	private static final String MESSAGE_DIALOG = "message";

	/**
	 * Used only if the fragment has no arguments.
	 */
	private String mTitle = "";
	private String mMessage = "";

	/**
	 * The interface listener of <code>EnablePremiumHackDialog</code> events.
	 */
	public interface EnablePremiumHackDialogDelegate {
		void onOkPressed(String tag);

		void onCancelPressed(String tag);
	}

	/**
	 * Create a new instance of <code>EnablePremiumHackDialog</code>.
	 *
	 * @param title dialog title
	 * @param message dialog message
	 * @return instance
	 */
	public static EnablePremiumHackDialog newInstance(String title, String message) {
		EnablePremiumHackDialog frag = new EnablePremiumHackDialog();

		Bundle args = new Bundle();
		args.putString(TITLE_DIALOG, title);
		args.putString(MESSAGE_DIALOG, message);
		frag.setArguments(args);

		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getArguments();
		if (extras != null) {
			mTitle = extras.getString(TITLE_DIALOG);
			mMessage = extras.getString(MESSAGE_DIALOG);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater factory = LayoutInflater.from(getSherlockActivity());
		final View editTextLayout = factory.inflate(R.layout.enable_premium_dialog, null);

		final EditText et = (EditText) editTextLayout.findViewById(R.id.enable_premium_hack);

		return new AlertDialog.Builder(getActivity())
				.setView(editTextLayout)
				.setTitle(mTitle)
				.setMessage(mMessage)
				.setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The comparison ignores case, so the word is accepted in any mix of upper
						// and lower case letters.
						if (et.getText().toString().equalsIgnoreCase("SBC304")) {
							// update premium value
							SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity());
							SharedPreferences.Editor editor = sp.edit();
							editor.putBoolean("enable_premium", true);
							// commit writes the preference synchronously, so the flag is already
							// stored when the delegate is called below.
							editor.commit();

							Toast.makeText(getActivity(), "Premiun enabled", Toast.LENGTH_SHORT).show();
						}
						else {
							Toast.makeText(getActivity(), "Wrong secret word", Toast.LENGTH_SHORT).show();
						}

						dismiss();
						// Called for both a right and a wrong word, so the delegate must read the
						// "enable_premium" preference to learn the outcome.
						getDelegate().onOkPressed(getTag());
					}
				})
				.setNegativeButton(R.string.dialog_button_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dismiss();
						getDelegate().onCancelPressed(getTag());
					}
				})
				.create();
	}

	private EnablePremiumHackDialogDelegate getDelegate() {
		return ((EnablePremiumHackDialogDelegate) getSherlockActivity());
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Back or a touch outside the dialog cancels it, and this reports the cancel to the
		// delegate the same way as the No button.
		getDelegate().onCancelPressed(getTag());
	}
}
