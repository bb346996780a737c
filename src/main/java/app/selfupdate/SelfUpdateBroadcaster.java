/*
 * Sends local broadcasts for the update step, with or without an error code.
 */
package app.selfupdate;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class SelfUpdateBroadcaster {

    static final String EXTRA_ERROR_CODE   = "SelfUpdateBroadcaster.extra.ERROR_CODE";

    public SelfUpdateBroadcaster(Context ctx) {
        broadcastManager = LocalBroadcastManager.getInstance(ctx);
    }

    public void sendAction(String action) {
        Intent intent = new Intent(action);
        broadcastManager.sendBroadcast(intent);
    }

    public void sendActionWithError(String action, Integer error) {

        Intent intent = new Intent(action);

        // Unlike the download broadcaster, the extra is put even when error is null, and under
        // this class's own key, which differs from the download broadcaster's.
        intent.putExtra(EXTRA_ERROR_CODE, error);

        broadcastManager.sendBroadcast(intent);
    }


    public final LocalBroadcastManager broadcastManager;
}
