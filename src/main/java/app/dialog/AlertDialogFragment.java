package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import b.b.k.k;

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

    @Override
    public Dialog f(Bundle savedInstanceState) {

        // On recreation the saved values replace the constructor's. The keys must match those
        // written in d.
        if(savedInstanceState != null) {
            dialogId = savedInstanceState.getInt("dlg_id");
            titleRes = savedInstanceState.getInt("title");
            messageRes = savedInstanceState.getInt("msg");
            buttonTextRes = savedInstanceState.getInt("btn_txt");
        }

        final k.a_2 builder = new k.a_2(k());

        builder.a.f = builder.a.a.getText(this.titleRes);
        builder.a.h = builder.a.a.getText(this.messageRes);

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
        builder.a.i = builder.a.a.getText(this.buttonTextRes);
        builder.a.k = buttonListener;

        return builder.a();
    }

    @Override
    public void d(Bundle outState) {
        super.d(outState);

        // These are the keys f reads back. Renaming a key on one side only makes getInt restore 0.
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
