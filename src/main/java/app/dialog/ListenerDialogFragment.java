/*
 * Base for dialogs that report button clicks to their host: on attach it takes the host as the
 * DialogListener, and throws IllegalStateException if the host does not implement it.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.fragment.app.DialogFragment;

public abstract class ListenerDialogFragment extends DialogFragment {

    public DialogListener listener;

    // API 22 以下では Activity からリスナーを取得する
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Only on SDK 22 or below does the Activity overload also set the listener; both overloads
        // cast the same host.
        if(Build.VERSION.SDK_INT <= 22) {
            if (!(activity instanceof DialogListener))
                throw new IllegalStateException(activity.toString() + " must implement DialogListener");
            this.listener = (DialogListener) activity;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if(!(context instanceof DialogListener))
            throw new IllegalStateException(context.toString() + " must implement DialogListener");
        this.listener = (DialogListener) context;
    }

}
