/*
 * Registers the periodic update job each time the app process starts, replacing any job already
 * scheduled under the same id.
 */
package jp.ne.brivario.appstore;

import android.app.Application;
import android.util.Log;

public class MyApp extends Application {
    public static final boolean DEBUG = false;

    @Override
    public void onCreate() {
        super.onCreate();
        if(DEBUG) Log.d("MyApp", "onCreate");
        UpdateJobService.scheduleUpdates( getApplicationContext() );
    }
}
