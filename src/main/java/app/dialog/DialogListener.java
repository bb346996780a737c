/*
 * Callback through which dialogs report a button click along with their dialog id.
 */
package app.dialog;

import android.content.DialogInterface;

public interface DialogListener {

    void onButtonClick(int dialogId, DialogInterface dialog, int which);

}
