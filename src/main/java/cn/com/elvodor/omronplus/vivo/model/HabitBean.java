/*
 * Holds one member's habit record for a date: an id, a member id, a record date, six int flags and
 * a remark. Android rebuilds it through CREATOR and the Parcel constructor. That constructor must
 * read the fields in exactly the order writeToParcel writes them. habitBean2Map flattens a record
 * into string pairs keyed by field name, and clone gives a shallow field-by-field copy.
 */
package cn.com.elvodor.omronplus.vivo.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class HabitBean implements Parcelable, Cloneable{
    /**
     * Android calls createFromParcel to rebuild an instance from a Parcel and newArray to size
     * arrays of this type; both only delegate.
     */
    public static final Creator<HabitBean> CREATOR = new Creator<HabitBean>() {
        @Override
        public HabitBean createFromParcel(Parcel in) {
            return new HabitBean(in);
        }

        @Override
        public HabitBean[] newArray(int size) {
            return new HabitBean[size];
        }
    };

    private long id;
    private int memberId;
    private String recordDate;
    /**
     * Nothing here limits the range of the six flg values; each int is carried unchanged through
     * the Parcel, the map and toString.
     */
    private int flgMedical;
    private int flgSports;
    private int flgSmoke;
    private int flgDrink;
    private int flgInsomnia;
    private int flgSalt;

    private String remark;

    public HabitBean() {
    }


    /**
     * Reads in the same order writeToParcel writes: id as a long, memberId, recordDate, the six
     * flags from flgMedical to flgSalt, then remark. Adding, removing or reordering a field on one
     * side but not the other shifts every later read and yields wrong values.
     */
    public HabitBean(Parcel in) {
        id = in.readLong();
        memberId = in.readInt();
        recordDate = in.readString();
        flgMedical = in.readInt();
        flgSports = in.readInt();
        flgSmoke = in.readInt();
        flgDrink = in.readInt();
        flgInsomnia = in.readInt();
        flgSalt = in.readInt();
        remark = in.readString();
    }

    /**
     * Each numeric field becomes its decimal text, so memberId 7 becomes "7". A null remark
     * becomes the text "null" through string concatenation, while recordDate is stored as it is
     * and can be a null value. A null argument throws NullPointerException at the first getter.
     */
    public static Map<String,String> habitBean2Map(HabitBean habitBean){

        Map<String,String> map = new HashMap<>();

        map.put("flgDrink",habitBean.getFlgDrink()+"");
        map.put("flgInsomnia",habitBean.getFlgInsomnia()+"");
        map.put("flgMedical",habitBean.getFlgMedical()+"");
        map.put("flgSalt",habitBean.getFlgSalt()+"");
        map.put("flgSmoke",habitBean.getFlgSmoke()+"");
        map.put("flgSports",habitBean.getFlgSports()+"");
        map.put("memberId",habitBean.getMemberId()+"");
        map.put("remark",habitBean.getRemark()+"");
        map.put("id",habitBean.getId()+"");
        map.put("recordDate",habitBean.getRecordDate());
        return map;

    }
    /**
     * Object.clone copies every field; the Strings are shared, which is harmless because they are
     * immutable. CloneNotSupportedException cannot occur because the class implements Cloneable,
     * so the null return is not reached.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int describeContents() {
        // Zero declares that the flattened form holds no file descriptors.
        return 0;
    }

    public int getFlgDrink() {
        return flgDrink;
    }

    public int getFlgInsomnia() {
        return flgInsomnia;
    }

    public int getFlgMedical() {
        return flgMedical;
    }

    public int getFlgSalt() {
        return flgSalt;
    }

    public int getFlgSmoke() {
        return flgSmoke;
    }

    public int getFlgSports() {
        return flgSports;
    }

    public long getId() {
        return id;
    }

    public int getMemberId() {
        return memberId;
    }

    public String getRecordDate() {
        return recordDate;
    }

    public String getRemark() {
        return remark;
    }

    public void setFlgDrink(int flgDrink) {
        this.flgDrink = flgDrink;
    }

    public void setFlgInsomnia(int flgInsomnia) {
        this.flgInsomnia = flgInsomnia;
    }

    public void setFlgMedical(int flgMedical) {
        this.flgMedical = flgMedical;
    }

    public void setFlgSalt(int flgSalt) {
        this.flgSalt = flgSalt;
    }

    public void setFlgSmoke(int flgSmoke) {
        this.flgSmoke = flgSmoke;
    }

    public void setFlgSports(int flgSports) {
        this.flgSports = flgSports;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    public void setRecordDate(String recordDate) {
        this.recordDate = recordDate;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    @Override
    public String toString() {
        // id is not part of this text, so two records that differ only in id print the same.
        return "HabitBean{" +
                "memberId=" + memberId +
                ", recordDate='" + recordDate + '\'' +
                ", flgMedical=" + flgMedical +
                ", flgSports=" + flgSports +
                ", flgSmoke=" + flgSmoke +
                ", flgDrink=" + flgDrink +
                ", flgInsomnia=" + flgInsomnia +
                ", flgSalt=" + flgSalt +
                ", remark='" + remark + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the contract the Parcel constructor reads back; keep both lists in
        // step.
        dest.writeLong(id);
        dest.writeInt(memberId);
        dest.writeString(recordDate);
        dest.writeInt(flgMedical);
        dest.writeInt(flgSports);
        dest.writeInt(flgSmoke);
        dest.writeInt(flgDrink);
        dest.writeInt(flgInsomnia);
        dest.writeInt(flgSalt);
        dest.writeString(remark);
    }
}
