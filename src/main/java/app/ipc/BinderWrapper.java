/*
 * Makes an IBinder parcelable so it can sit inside a Bundle. writeToParcel stores it as a strong
 * binder, and CREATOR rebuilds a wrapper from the parcel with readStrongBinder, so the write and
 * read sides must stay matched.
 */
package app.ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

public class BinderWrapper implements Parcelable {

    public IBinder binder;

    public BinderWrapper(IBinder binder) {
        this.binder = binder;
    }

    public BinderWrapper(Parcel in) {
        binder = in.readStrongBinder();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStrongBinder(binder);
    }

    public static final Parcelable.Creator<BinderWrapper> CREATOR = new Parcelable.Creator() {
        public BinderWrapper createFromParcel(Parcel in) {
            return new BinderWrapper(in);
        }

        public BinderWrapper[] newArray(int size) {
            return new BinderWrapper[size];
        }
    };
}
