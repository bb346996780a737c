package app.selfupdate;

import android.content.Context;
import android.content.Intent;

public class SelfUpdateBroadcaster {

    static final String EXTRA_ERROR_CODE   = "SelfUpdateBroadcaster.extra.ERROR_CODE";

    public SelfUpdateBroadcaster(Context ctx) {
        broadcastManager = b.o.a.a_2.a(ctx);
    }

    public void sendAction(String action) {
        Intent intent = new Intent(action);
        broadcastManager.a(intent);
    }

    public void sendActionWithError(String action, Integer error) {

        Intent intent = new Intent(action);

        // Added even when error is null, unlike in SelfDownloadBroadcaster, so the key may be
        // present with no value.
        intent.putExtra(EXTRA_ERROR_CODE, error);

        broadcastManager.a(intent);
    }


    public final b.o.a.a_2 broadcastManager;
}
