/*
 * Builds the dialog in onCreateDialog from its arguments and sends each tap straight to the
 * hosting activity through onDialogButtonClick, so that activity must implement the interface
 * before the dialog is shown. The menu branch passes only the tapped position, and the activity
 * maps it to an action. The text branch passes the typed text on OK and nothing on Cancel.
 */
package com.gallavo.android.refind;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

/**
 * Argument "mode" 0 is the place menu titled "title"; "mode" 1 asks for a new name, starting from
 * "name". Both report to the activity that shows the dialog.
 */
public class CustomDialog extends DialogFragment {

	public interface onDialogButtonClick {
		void onPositiveButtonclick(String inp);
		void onNegativeButtonclick();
		void onTextItemClicked(int position);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The cast throws ClassCastException when the activity does not implement
		// onDialogButtonClick; it is done once here, and every click listener below captures the
		// result.
		final onDialogButtonClick listener = (onDialogButtonClick) getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getArguments().getString("title"));
		// getArguments() must have been set. A missing mode reads as 0 from the Bundle, so a
		// dialog without one shows the menu; every other value shows the name field.
		if (getArguments().getInt("mode") == 0) {
			// Positions follow onTextItemClicked: 0 Share, 1 Rename, 2 Delete, 3 Navigate.
			builder.setItems(R.array.place_actions, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					listener.onTextItemClicked(which);
				}
			});
		} else {
			// Declared final so the OK listener can read what is in the field at click time, not
			// the starting name.
			final EditText input = new EditText(getActivity());
			input.setText(getArguments().getString("name"));
			builder.setView(input);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					listener.onPositiveButtonclick(input.getText().toString());
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					listener.onNegativeButtonclick();
				}
			});
		}
		return builder.create();
	}
}
