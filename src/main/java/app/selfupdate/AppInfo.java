/*
 * Holds an update's version, size and download URL, and lets Android pass it through a Parcel, for
 * example as an intent extra.
 */
package app.selfupdate;

import android.os.Parcel;
import android.os.Parcelable;

public class AppInfo implements Parcelable {

    public AppInfo() { }

    public AppInfo(Parcel src) {
        version = src.readLong();
        size = src.readLong();
        downloadUrl = src.readString();
    }

    public long    version;
    public long    size;
    public String  downloadUrl;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the order the Parcel constructor reads them back: version, size, then
        // downloadUrl; changing one side alone misreads every field.
        dest.writeLong(version);
        dest.writeLong(size);
        dest.writeString(downloadUrl);
    }

    public static final Creator<AppInfo> CREATOR =
            new Creator<AppInfo>() {

                @Override
                public AppInfo createFromParcel(Parcel source) {
                    return new AppInfo(source);
                }

                @Override
                public AppInfo[] newArray(int size) {
                    return new AppInfo[size];
                }
            };
}
