/*
 * Holds one blood-pressure record as the server sends it, with every value kept as a String.
 * bpSeverToDb copies such a record into a local BpDbData row and marks that row as already
 * uploaded. Getters and setters carry no logic.
 */
package cn.com.elvodor.omronplus.vivo.model;

import cn.com.elvodor.omronplus.vivo.dao.BpDbData;

/**
 * 血压表(服务器)
 */
public class BpSeverData {
    private String id;
    private String memberId;
    private String deviceMac;
    private String deviceDigitalId;
    private String type;
    private String sbp;
    private String dbp;
    private String pulse;
    private String ihbFlg;
    private String bmFlg;
    private String cwsFlg;
    private String measureId;
    private String measureAt;
    private String uploadAt;
    /**
     * Not copied by bpSeverToDb, so it does not reach the database row.
     */
    private String status;

    /**
     * Reads only from its argument, not from this instance, so any instance (or the argument
     * itself) can serve as the receiver. Values are copied as-is with no parsing, so null server
     * fields become null columns.
     */
    public BpDbData bpSeverToDb(BpSeverData bpSeverData){
        BpDbData bpDbData = new BpDbData();
        // The server's id goes into serverId, which BpUploadBean later uses for update and delete
        // payloads.
        bpDbData.setServerId(bpSeverData.getId());
        bpDbData.setMemberId(bpSeverData.getMemberId());
        bpDbData.setDeviceMac(bpSeverData.getDeviceMac());
        bpDbData.setDeviceDigitalId(bpSeverData.getDeviceDigitalId());
        // Several names change on the way in: type becomes deviceType, ihbFlg becomes
        // arrhythmiaFlg, measureId becomes userIndex, measureAt becomes measureTime and uploadAt
        // becomes uploadTime.
        bpDbData.setDeviceType(bpSeverData.getType());
        bpDbData.setSystolic(bpSeverData.getSbp());
        bpDbData.setDiastolic(bpSeverData.getDbp());
        bpDbData.setPulse(bpSeverData.getPulse());
        bpDbData.setArrhythmiaFlg(bpSeverData.getIhbFlg());
        bpDbData.setBmFlg(bpSeverData.getBmFlg());
        bpDbData.setCwsFlg(bpSeverData.getCwsFlg());
        bpDbData.setUserIndex(bpSeverData.getMeasureId());
        bpDbData.setMeasureTime(bpSeverData.getMeasureAt());
        bpDbData.setUploadTime(bpSeverData.getUploadAt());
        // Marks the row as "1" (uploaded), since it came from the server.
        bpDbData.setIsUploaded("1");
        return bpDbData;
    }

    /**
     *体动检测信息
     **/
    public String getBmFlg() {
        return bmFlg;
    }

    /**
     *佩戴姿势不正确标志
     **/
    public String getCwsFlg() {
        return cwsFlg;
    }

    /**
     *	舒张压 --Diastolic Blood Pressure
     **/
    public String getDbp() {
        return dbp;
    }

    /**
     *设备唯一标识
     **/
    public String getDeviceDigitalId() {
        return deviceDigitalId;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public String getId() {
        return id;
    }

    /**
     *	脉律不齐
     **/
    public String getIhbFlg() {
        return ihbFlg;
    }

    /**
     *测量时间
     **/
    public String getMeasureAt() {
        return measureAt;
    }

    public String getMeasureId() {
        return measureId;
    }

    public String getMemberId() {
        return memberId;
    }

    /**
     *脉搏--Pulse
     **/
    public String getPulse() {
        return pulse;
    }

    /**
     *收缩压 --Systolic Blood Pressure
     **/
    public String getSbp() {
        return sbp;
    }

    public String getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public String getUploadAt() {
        return uploadAt;
    }

    /**
     *体动检测信息
     **/
    public void setBmFlg(String bmFlg) {
        this.bmFlg = bmFlg;
    }

    /**
     *佩戴姿势不正确标志
     **/
    public void setCwsFlg(String cwsFlg) {
        this.cwsFlg = cwsFlg;
    }

    /**
     *	舒张压 --Diastolic Blood Pressure
     **/
    public void setDbp(String dbp) {
        this.dbp = dbp;
    }

    /**
     *设备唯一标识
     **/
    public void setDeviceDigitalId(String deviceDigitalId) {
        this.deviceDigitalId = deviceDigitalId;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     *	脉律不齐
     **/
    public void setIhbFlg(String ihbFlg) {
        this.ihbFlg = ihbFlg;
    }

    /**
     *测量时间
     **/
    public void setMeasureAt(String measureAt) {
        this.measureAt = measureAt;
    }

    public void setMeasureId(String measureId) {
        this.measureId = measureId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    /**
     *脉搏--Pulse
     **/
    public void setPulse(String pulse) {
        this.pulse = pulse;
    }

    /**
     *收缩压 --Systolic Blood Pressure
     **/
    public void setSbp(String sbp) {
        this.sbp = sbp;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUploadAt(String uploadAt) {
        this.uploadAt = uploadAt;
    }
}
