/*
 * Downloads the store's app catalog for this device and turns it into AppInfo objects. fetch
 * builds a GET query from the SDK level, the device model, a fixed app number and the device id,
 * with the HTTP cache turned off, and parses the JSON "apps" array. A missing response, a status
 * of 400 or higher, or malformed JSON returns null rather than a partial list.
 */
package app.store.download;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;
import app.http.HttpClient;

public class AppList {

	public ArrayList<AppInfo> apps = new ArrayList<AppInfo>();

	public static AppList fetch(String deviceId) {
		String params = new StringBuilder("os=").append(Build.VERSION.SDK_INT).toString();
		try {
			// The model name can hold spaces and other characters, so it is URL-encoded; if the
			// encoder throws, the model parameter is left out.
			params += "&model=" + URLEncoder.encode(Build.MODEL, "utf-8");
		} catch (UnsupportedEncodingException e) {
		}
		params += "&app=102";
		params += "&id=" + deviceId;
		String url = "https://web.shop.example/app_store/android/app_list/?" + params;
		HttpClient client = new HttpClient();
		client.useCache = false;
		HttpClient.HttpResponse response = client.get(url);
		if (response == null) {
			return null;
		}
		if (response.statusCode >= 400) {
			return null;
		}
		String json = response.body();
		try {
			JSONObject obj = new JSONObject(json);
			AppList appList = new AppList();
			obj.optInt("revision");
			// getJSONArray throws when "apps" is missing, and the catch below then returns null.
			JSONArray apps = obj.getJSONArray("apps");
			int appsCount = apps.length();
			for (int i = 0; i < appsCount; i++) {
				JSONObject app = apps.getJSONObject(i);
				AppInfo appInfo = new AppInfo();
				appInfo.serverId = app.optInt("id");
				// The isNull checks matter because optString turns a JSON null into the text
				// "null"; with them a null field gets the default instead.
				appInfo.appId = app.isNull("app_id") ? "unknown" : app.optString("app_id", "unknown");
				appInfo.packageName = app.isNull("package_name") ? "unknown" : app.optString("package_name", "unknown");
				// optLong returns 0 for a missing field, so a missing size leaves it at 0
				// (unknown) and a missing version leaves versionCode at 0.
				appInfo.versionCode = app.optLong("version");
				appInfo.versionName = app.isNull("version_name") ? "" : app.optString("version_name", "");
				appInfo.size = app.optLong("size");
				appInfo.name = app.isNull("name") ? "Unknown" : app.optString("name", "Unknown");
				appInfo.description = app.isNull("description") ? "" : app.optString("description", "");
				appInfo.downloadUrl = app.isNull("download_url") ? "" : app.optString("download_url", "");
				appInfo.iconUrl = AppUtils.optString(app, "icon_url");
				appList.apps.add(appInfo);
			}
			return appList;
		} catch (JSONException e) {
			return null;
		}
	}

}
