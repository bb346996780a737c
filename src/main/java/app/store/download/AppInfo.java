/*
 * Holds one store app's catalog data together with its local install and download status, and lets
 * it pass between components as a Parcelable. writeToParcel and the Parcel constructor must write
 * and read the same fields in the same order. CREATOR is what Android uses to rebuild an instance,
 * for example from the EXTRA_APP extra set by AppDownloadBroadcaster.
 */
package app.store.download;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class AppInfo implements Parcelable {

	public int serverId = -1;
	public String appId = "unknown";
	public String packageName = "unknown";
	public long versionCode = 0;
	public String versionName;
	/**
	 * A size of 0 means the size is unknown, and ApkCache then skips its length check.
	 */
	public long size = 0;
	public String name = "Unknown";
	public String description;
	public String downloadUrl;
	public String iconUrl;

	public int flags;
	public long timestamp;
	public int installState;
	public long installedVersionCode;
	/**
	 * downloadState, progress and selected are not written to the parcel, so a copy rebuilt from
	 * it has them at 0 and false.
	 */
	public int downloadState;
	public int progress;

	public boolean selected = false;

	public Uri getDetailsUri() {
		// appId is appended as-is to build the details page URL.
		return Uri.parse(new StringBuilder("https://shop.example/app-store/details/").append(appId).toString());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Every write here must have a matching read at the same position in AppInfo(Parcel); a
		// field added in one place and not the other shifts all later values.
		out.writeInt(serverId);
		out.writeString(appId);
		out.writeString(packageName);
		out.writeLong(versionCode);
		out.writeString(versionName);
		out.writeLong(size);
		out.writeString(name);
		out.writeString(description);
		out.writeString(downloadUrl);
		out.writeString(iconUrl);

		// this.flags means the field, not the method's flags parameter.
		out.writeInt(this.flags);
		out.writeLong(timestamp);
		out.writeInt(installState);
		out.writeLong(installedVersionCode);
	}

	public AppInfo() {
		super();
	}

	public AppInfo(Parcel in) {
		serverId = in.readInt();
		appId = in.readString();
		packageName = in.readString();
		versionCode = in.readLong();
		versionName = in.readString();
		size = in.readLong();
		name = in.readString();
		description = in.readString();
		downloadUrl = in.readString();
		iconUrl = in.readString();

		this.flags = in.readInt();
		timestamp = in.readLong();
		installState = in.readInt();
		installedVersionCode = in.readLong();
	}

	public static final Parcelable.Creator<AppInfo> CREATOR = new Parcelable.Creator<AppInfo>() {
		@Override
		public AppInfo createFromParcel(Parcel in) {
			return new AppInfo(in);
		}

		@Override
		public AppInfo[] newArray(int size) {
			return new AppInfo[size];
		}
	};

}
