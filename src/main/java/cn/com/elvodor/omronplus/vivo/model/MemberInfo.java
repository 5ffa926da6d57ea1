/*
 * Carries one member's id, name and photo between screens as a Parcelable. The parcel constructor
 * reads the three strings in the same order that writeToParcel writes them, and CREATOR rebuilds
 * instances from such a parcel.
 */
package cn.com.elvodor.omronplus.vivo.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A member of the account, passed to the member choice screen.
 */
public class MemberInfo implements Parcelable {
    private String id;
    private String name;
    private String photo;

    /**
     * Reads id, name and photo in exactly the order writeToParcel writes them. Reordering either
     * side would shift values into the wrong fields.
     */
    public MemberInfo(Parcel in) {
        id = in.readString();
        name = in.readString();
        photo = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(photo);
    }

    public static final Creator<MemberInfo> CREATOR = new Creator<MemberInfo>() {
        @Override
        public MemberInfo createFromParcel(Parcel in) {
            return new MemberInfo(in);
        }

        @Override
        public MemberInfo[] newArray(int size) {
            return new MemberInfo[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhoto() {
        return photo;
    }
}
