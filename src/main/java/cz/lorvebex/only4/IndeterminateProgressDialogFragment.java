/*
 * Shows a horizontal progress dialog with a running (indeterminate) bar, a title and one neutral
 * cancel button that does nothing but call the listener set beforehand. onCreateDialog reads the
 * listener field when the dialog is built, so setListener has to come first.
 */
package cz.lorvebex.only4;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import cz.lorvebex.only4.app.R;

public class IndeterminateProgressDialogFragment extends DialogFragment {

    private DialogInterface.OnClickListener onClickListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(getContext().getString(R.string.download_progress_dialog_title));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Null formats hide the count and percent labels, which would mean nothing for a bar with
        // no known end.
        progressDialog.setProgressNumberFormat(null);
        progressDialog.setProgressPercentFormat(null);
        progressDialog.setButton(
                DialogInterface.BUTTON_NEUTRAL,
                getString(R.string.alert_dialog_cancel),
                onClickListener);
        // Back press and outside taps do not close it, so the neutral button is the user's only
        // way out.
        setCancelable(false);

        return progressDialog;
    }

    public void setListener(DialogInterface.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
}
