/*
 * Holds blood-pressure averages (systolic, diastolic, pulse), a measurement time string and an
 * optional HabitBean, and can be passed across the AIDL binder as a Parcelable. The Parcel
 * constructor must read fields in exactly the order writeToParcel writes them. compareTo orders
 * instances by measureAt in descending string order.
 */
package cn.com.elvodor.omronplus.vivo.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class BpAverageBean implements Comparable<BpAverageBean>, Parcelable {

    private double sbpAverage = 0;
    private double dbpAverage = 0;
    private double pluseAverage = 0;
    /**
     * Defaults to "" so compareTo's null check passes unless a caller sets null.
     */
    private String measureAt = "";
    /**
     * May be null. writeParcelable and readParcelable carry a null marker, so null survives the
     * round trip.
     */
    private HabitBean habitBean;

    public BpAverageBean() {
    }

    /**
     * Reads the three doubles, then the string, then the HabitBean. The order mirrors
     * writeToParcel, and any change must be made in both places.
     */
    public BpAverageBean(Parcel in) {
        sbpAverage = in.readDouble();
        dbpAverage = in.readDouble();
        pluseAverage = in.readDouble();
        measureAt = in.readString();
        // HabitBean's own class loader is passed so the nested Parcelable can be instantiated on
        // the receiving side.
        habitBean = in.readParcelable(HabitBean.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(sbpAverage);
        dest.writeDouble(dbpAverage);
        dest.writeDouble(pluseAverage);
        dest.writeString(measureAt);
        dest.writeParcelable(habitBean, flags);
    }

    public static final Creator<BpAverageBean> CREATOR = new Creator<BpAverageBean>() {
        @Override
        public BpAverageBean createFromParcel(Parcel in) {
            return new BpAverageBean(in);
        }

        @Override
        public BpAverageBean[] newArray(int size) {
            return new BpAverageBean[size];
        }
    };

    public double getSbpAverage() {
        return sbpAverage;
    }

    public void setSbpAverage(double sbpAverage) {
        this.sbpAverage = sbpAverage;
    }

    public double getDbpAverage() {
        return dbpAverage;
    }

    public void setDbpAverage(double dbpAverage) {
        this.dbpAverage = dbpAverage;
    }

    public double getPluseAverage() {
        return pluseAverage;
    }

    public void setPluseAverage(double pluseAverage) {
        this.pluseAverage = pluseAverage;
    }

    public String getMeasureAt() {
        return measureAt;
    }

    public void setMeasureAt(String measureAt) {
        this.measureAt = measureAt;
    }

    public HabitBean getHabitBean() {
        return habitBean;
    }

    public void setHabitBean(HabitBean habitBean) {
        this.habitBean = habitBean;
    }

    @Override
    public String toString() {
        return "BpAverageBean{" +
                "sbpAverage=" + sbpAverage +
                ", dbpAverage=" + dbpAverage +
                ", pluseAverage=" + pluseAverage +
                ", measureAt='" + measureAt + '\'' +
                ", habitBean=" + habitBean +
                '}';
    }

    @Override
    public int compareTo(BpAverageBean o) {
        // Negates String.compareTo to sort in descending order. For example, "B" against "A" gives
        // -1, so "B" comes first. The ordering is lexicographic, so "9" sorts ahead of "10". A
        // null measureAt on either side throws NullPointerException.
        return -Objects.requireNonNull(this.measureAt).compareTo(o.measureAt);
    }
}
