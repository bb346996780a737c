package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

/**
 * Two-button form of AlertDialogFragment. Both clicks go to the host's DialogListener.
 */
public class TwoButtonDialogFragment extends ListenerDialogFragment {

    /**
     * 2つのボタン(positive, negative)をもつダイアログ。
     *
     * @param dialogId              ダイアログ ID
     * @param titleRes              タイトルリソース ID
     * @param messageRes            メッセージ文字列リソース ID
     * @param positiveButtonTextRes ボタンテキストリソース ID
     */
    public TwoButtonDialogFragment(int dialogId, int titleRes, int messageRes, int positiveButtonTextRes, int negativeButtonTextRes) {
        super();

        this.dialogId = dialogId;
        this.titleRes = titleRes;
        this.messageRes = messageRes;

        this.positiveButtonTextRes = positiveButtonTextRes;
        this.negativeButtonTextRes = negativeButtonTextRes;
    }

    /**
     * The framework recreates the dialog through this one; onCreateDialog reads the ids back.
     */
    public TwoButtonDialogFragment() {
        super();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Saved values override the constructor's. The keys must match those written in onSaveInstanceState, or
        // getInt returns 0.
        if(savedInstanceState != null) {
            dialogId = savedInstanceState.getInt("dlg_id");
            titleRes = savedInstanceState.getInt("title");
            messageRes = savedInstanceState.getInt("msg");
            positiveButtonTextRes = savedInstanceState.getInt("p_btn_txt");
            negativeButtonTextRes = savedInstanceState.getInt("n_btn_txt");
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(this.titleRes);
        builder.setMessage(this.messageRes);

        // Shared by both buttons. The listener tells positive from negative by which, not by
        // dialogId.
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clicks are dropped while no listener is attached.
                if(TwoButtonDialogFragment.this.listener == null)
                    return;
                TwoButtonDialogFragment.this.listener.onButtonClick(TwoButtonDialogFragment.this.dialogId, dialog, which);
            }
        };

        //Positive Button
        builder.setPositiveButton(this.positiveButtonTextRes, buttonListener);
        //Negative Button
        // Same listener instance as the positive button.
        builder.setNegativeButton(this.negativeButtonTextRes, buttonListener);

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // p_btn_txt and n_btn_txt belong to this class only. The other keys match
        // AlertDialogFragment.
        outState.putInt("dlg_id", dialogId);
        outState.putInt("title", titleRes);
        outState.putInt("msg", messageRes);
        outState.putInt("p_btn_txt", positiveButtonTextRes);
        outState.putInt("n_btn_txt", negativeButtonTextRes);
    }

    public int dialogId;
    public int titleRes;
    public int messageRes;

    public int positiveButtonTextRes;
    public int negativeButtonTextRes;
}
