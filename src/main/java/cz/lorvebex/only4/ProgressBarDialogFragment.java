/*
 * Wraps a horizontal ProgressDialog in a DialogFragment with a neutral cancel button. The maximum
 * and the button listener are read only in onCreateDialog, so setMax and setClickListener must be
 * called before the dialog is created; setProgress needs the dialog to exist already.
 */
package cz.lorvebex.only4;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import cz.lorvebex.only4.app.R;

public class ProgressBarDialogFragment extends DialogFragment {
	private int max;
	private ProgressDialog progressDialog;
	private DialogInterface.OnClickListener onClickListener;

	public void setProgress(int progress) {
		progressDialog.setProgress(progress);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		progressDialog = new ProgressDialog(getActivity());
		// Set the progress dialog title
		progressDialog.setTitle(getContext().getString(R.string.download_progress_dialog_title));

		// Set the progress dialog to not be indeterminate
		progressDialog.setIndeterminate(false);

		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(max);
		progressDialog.setProgress(0);

		progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.alert_dialog_cancel), onClickListener);
		// The back button and taps outside the dialog do not close it.
		setCancelable(false);

		return progressDialog;
	}

	public void setClickListener(DialogInterface.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	public void setMax(int max) {
		this.max = max;
	}
}
