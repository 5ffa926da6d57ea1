/*
 * Plain holder for a member's blood-pressure device: an int member ID, the device type and the
 * device digital ID, with no behaviour beyond getters and setters.
 */
package cn.com.elvodor.omronplus.vivo.model;

/**
 * 血压设备信息
 */
public class BpDeviceInfo {
    /**
     * An int here, while the other models in this package keep memberId as a String.
     */
    private int memberId;
    private String deviceType;
    private String deviceDigitalId;

    public String getDeviceDigitalId() {
        return deviceDigitalId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public int getMemberId() {
        return memberId;
    }

    public void setDeviceDigitalId(String deviceDigitalId) {
        this.deviceDigitalId = deviceDigitalId;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }
}
