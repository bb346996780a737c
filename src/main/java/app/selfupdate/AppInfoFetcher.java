/*
 * Asks the update server for the newest app version and turns its JSON reply into an AppInfo, or
 * null when any step fails.
 */
package app.selfupdate;

import android.os.Build;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import app.http.HttpClient;
import app.util.AppUtils;

public class AppInfoFetcher {

    public static AppInfo fetch(String installId) {

        String qs = "os=" + Build.VERSION.SDK_INT;

        try {
            // If UTF-8 encoding throws, the model is left out and the query carries only os, app
            // and id.
            qs += "&model=" + URLEncoder.encode(Build.MODEL, "utf-8");
        }
        catch (UnsupportedEncodingException e) {
            //Do nothing
        }

        qs += "&app=102";
        qs += "&id=" + installId;

        HttpClient client = new HttpClient();
        client.followRedirects = false;
        HttpClient.HttpResponse httpResponse = client.get("https://api.example/app_store/client/android/info/?" + qs);

        if(httpResponse == null)
            return null;

        // A missing response or any status of 400 or more gives null.
        if(httpResponse.statusCode >= 400)
            return null;

        String responseBody = httpResponse.body();

        try {
            JSONObject jsonObject = new JSONObject(responseBody);

            // optLong returns 0 when the key is absent, so a reply without a positive version
            // gives null; size likewise falls back to 0.
            long version = jsonObject.optLong("version");
            if(version <= 0)
                return null;

            AppInfo info = new AppInfo();
            info.version = version;
            info.size = jsonObject.optLong("size");

            String downloadUrl = AppUtils.optString(jsonObject, "download_url");
            if(!TextUtils.isEmpty(downloadUrl))
                info.downloadUrl = downloadUrl;

            return info;
        }
        catch (JSONException e) {
            return null;
        }
    }

}
