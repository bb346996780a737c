/*
 * Shows a list of update intervals and passes the user's choice to a listener, together with the
 * dialog's id. The label order in onCreateDialog matches intervalMinutes, so the listener can turn
 * the clicked position into minutes. intervalLabel maps minutes back to the same labels. dialogId
 * survives recreation through the saved-instance bundle.
 */
package app.store.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import app.dialog.DialogListener;
import app.dialog.ListenerDialogFragment;
import jp.ne.brivario.appstore.R;

public class UpdateIntervalDialog extends ListenerDialogFragment {

	public int dialogId;

	// Maps a list position to an update interval in minutes.
	public static Long intervalMinutes(int which) {
		// Position 0 gives 10080, which is 7 × 24 × 60 minutes, or weekly. Any other value gives
		// null, including the cancel button's negative which.
		if (which == 0) {
			return 10080L;
		} else if (which == 1) {
			return 1440L;
		} else if (which == 2) {
			return 720L;
		} else if (which == 3) {
			return 360L;
		} else if (which == 4) {
			return 180L;
		} else {
			return null;
		}
	}

	// Maps an update interval in minutes to its label resource.
	public static Integer intervalLabel(long minutes) {
		// Only the five values from intervalMinutes have a label; any other value returns null.
		if (minutes == 10080L) {
			return R.string.dlg_item_weekly;
		} else if (minutes == 1440L) {
			return R.string.dlg_item_daily;
		} else if (minutes == 720L) {
			return R.string.dlg_item_every_12h;
		} else if (minutes == 360L) {
			return R.string.dlg_item_every_6h;
		} else if (minutes == 180L) {
			return R.string.dlg_item_every_3h;
		} else {
			return null;
		}
	}

	/**
	 * The framework recreates the fragment through this constructor, and dialogId then comes back
	 * from the saved state.
	 */
	public UpdateIntervalDialog() {
		super();
	}

	public UpdateIntervalDialog(int dialogId) {
		super();
		this.dialogId = dialogId;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The "dlg_id" key must match the one read in onCreateDialog.
		outState.putInt("dlg_id", dialogId);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// After recreation dialogId is 0 until it is restored from the bundle here.
		if (savedInstanceState != null) {
			dialogId = savedInstanceState.getInt("dlg_id");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dlg_title_upd_interval);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The listener is read at click time; if it is null, the click is ignored.
				DialogListener listener = UpdateIntervalDialog.this.listener;
				if (listener == null) {
					return;
				}
				listener.onButtonClick(dialogId, dialog, which);
			}

		};
		// This order must stay in step with intervalMinutes: position 0 is weekly and position 4
		// is every 3 hours.
		String[] labels = { getString(R.string.dlg_item_weekly), getString(R.string.dlg_item_daily), getString(R.string.dlg_item_every_12h), getString(R.string.dlg_item_every_6h),
				getString(R.string.dlg_item_every_3h) };
		builder.setItems(labels, onClickListener);
		// Cancel uses the same listener with which = DialogInterface.BUTTON_NEGATIVE (-2), and
		// intervalMinutes maps that to null.
		builder.setNegativeButton(R.string.dlg_btn_cancel, onClickListener);
		return builder.create();
	}

}
