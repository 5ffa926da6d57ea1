/*
 * Plain holder of four int codes: userStatus, bindingStatus, phoneStatus and bpDeviceStatus. The
 * class gives the values no meaning or range. Each is 0 until set, and toString prints all four in
 * declaration order.
 */
package cn.com.elvodor.omronplus.vivo.model;

public class UserStatus {
    private int userStatus;
    private int bindingStatus;
    private int phoneStatus;
    private int bpDeviceStatus;

    public int getBindingStatus() {
        return bindingStatus;
    }

    public int getBpDeviceStatus() {
        return bpDeviceStatus;
    }

    public int getPhoneStatus() {
        return phoneStatus;
    }

    public int getUserStatus() {
        return userStatus;
    }

    public void setBindingStatus(int bindingStatus) {
        this.bindingStatus = bindingStatus;
    }

    public void setBpDeviceStatus(int bpDeviceStatus) {
        this.bpDeviceStatus = bpDeviceStatus;
    }

    public void setPhoneStatus(int phoneStatus) {
        this.phoneStatus = phoneStatus;
    }

    public void setUserStatus(int userStatus) {
        this.userStatus = userStatus;
    }

    @Override
    public String toString() {
        return "UserStatus{" +
                "userStatus=" + userStatus +
                ", bindingStatus=" + bindingStatus +
                ", phoneStatus=" + phoneStatus +
                ", bpDeviceStatus=" + bpDeviceStatus +
                '}';
    }
}
