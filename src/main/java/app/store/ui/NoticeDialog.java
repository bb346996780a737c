/*
 * Builds a notice AlertDialog from string resources with a title, a message and a single OK
 * button. The button has no listener, so pressing it only dismisses the dialog.
 */
package app.store.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import jp.ne.brivario.appstore.R;

/**
 * アプリのお知らせを表示するダイアログ。ボタンは OK のみ。
 */
public class NoticeDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.dlg_title_notice);
        builder.setMessage(R.string.dlg_msg_notice);
        builder.setPositiveButton(R.string.dlg_btn_ok, null);
        return builder.create();
    }
}
