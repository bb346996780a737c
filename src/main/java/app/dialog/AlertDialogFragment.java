package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

/**
 * Single-button dialog whose click goes to the host's DialogListener.
 */
public class AlertDialogFragment extends ListenerDialogFragment {

    /**
     * アラートダイアログ。
     *
     * デフォルトのボタン(OK)が1つのみ表示。
     *
     * @param dialogId      ダイアログ ID
     * @param titleRes      タイトルリソース ID
     * @param messageRes    メッセージ文字列リソース ID
     * @param buttonTextRes ボタンテキストリソース ID
     */
    public AlertDialogFragment(int dialogId, int titleRes, int messageRes, int buttonTextRes) {
        super();

        this.dialogId = dialogId;
        this.titleRes = titleRes;
        this.messageRes = messageRes;
        this.buttonTextRes = buttonTextRes;
    }

    /**
     * The framework recreates the dialog through this one; onCreateDialog reads the ids back.
     */
    public AlertDialogFragment() {
        super();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // On recreation the saved values replace the constructor's. The keys must match those
        // written in onSaveInstanceState.
        if(savedInstanceState != null) {
            dialogId = savedInstanceState.getInt("dlg_id");
            titleRes = savedInstanceState.getInt("title");
            messageRes = savedInstanceState.getInt("msg");
            buttonTextRes = savedInstanceState.getInt("btn_txt");
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(this.titleRes);
        builder.setMessage(this.messageRes);

        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clicks are ignored while no listener is attached.
                if(AlertDialogFragment.this.listener == null)
                    return;
                // dialogId is passed back so one listener can tell dialogs apart.
                AlertDialogFragment.this.listener.onButtonClick(AlertDialogFragment.this.dialogId, dialog, which);
            }
        };

        //OK
        builder.setPositiveButton(this.buttonTextRes, buttonListener);

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These are the keys onCreateDialog reads back. Renaming a key on one side only makes getInt restore 0.
        outState.putInt("dlg_id", dialogId);
        outState.putInt("title", titleRes);
        outState.putInt("msg", messageRes);
        outState.putInt("btn_txt", buttonTextRes);
    }

    public int dialogId;
    public int titleRes;
    public int messageRes;
    public int buttonTextRes;
}
