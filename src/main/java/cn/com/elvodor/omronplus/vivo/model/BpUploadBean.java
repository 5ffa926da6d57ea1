/*
 * Holds one blood-pressure record in upload form, and turns BpDbData rows into request payloads.
 * bpDaoToUpload builds full record maps with bpSource fixed to "10", bpDaoToUpdate builds maps of
 * only the server id and the measured values, and bpDaoToDelete joins server ids into a bracketed
 * list string. The map keys are the server field names that BpSeverData also uses, so they must
 * stay in step with it.
 */
package cn.com.elvodor.omronplus.vivo.model;

import app.card.animation.AppLog;

import cn.com.elvodor.omronplus.vivo.dao.BpDbData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BpUploadBean {

    private String memberId;
    private String deviceMac;
    private String deviceDigitalId;
    private String type;
    private String sbp;
    private String dbp;
    private String pulse;
    private String ihbFlg;
    /**
     * Source of the data; the upload helper always sends "10", meaning a device.
     */
    private String bpSource;//血压数据来源 10：设备
    private String bmFlg;
    private String cwsFlg;
    private String measureId;
    private String measureAt;

    /**
     * 体动检测信息
     **/
    public String getBmFlg() {
        return bmFlg;
    }

    /**
     * 血压数据来源
     * 10：设备
     */
    public String getBpSource() {
        return bpSource;
    }

    /**
     * 佩戴姿势不正确标志
     **/
    public String getCwsFlg() {
        return cwsFlg;
    }

    /**
     * 舒张压 --Diastolic Blood Pressure
     **/
    public String getDbp() {
        return dbp;
    }

    /**
     * 设备唯一标识
     **/
    public String getDeviceDigitalId() {
        return deviceDigitalId;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    /**
     * 脉律不齐
     **/
    public String getIhbFlg() {
        return ihbFlg;
    }

    /**
     * 测量时间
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
     * 脉搏--Pulse
     **/
    public String getPulse() {
        return pulse;
    }

    /**
     * 收缩压 --Systolic Blood Pressure
     **/
    public String getSbp() {
        return sbp;
    }

    public String getType() {
        return type;
    }

    /**
     * 体动检测信息
     **/
    public void setBmFlg(String bmFlg) {
        this.bmFlg = bmFlg;
    }

    /**
     * 血压数据来源
     * 10：设备
     */
    public void setBpSource(String bpSource) {
        this.bpSource = bpSource;
    }

    /**
     * 佩戴姿势不正确标志
     **/
    public void setCwsFlg(String cwsFlg) {
        this.cwsFlg = cwsFlg;
    }

    /**
     * 舒张压 --Diastolic Blood Pressure
     **/
    public void setDbp(String dbp) {
        this.dbp = dbp;
    }

    /**
     * 设备唯一标识
     **/
    public void setDeviceDigitalId(String deviceDigitalId) {
        this.deviceDigitalId = deviceDigitalId;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    /**
     * 脉律不齐
     **/
    public void setIhbFlg(String ihbFlg) {
        this.ihbFlg = ihbFlg;
    }

    /**
     * 测量时间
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
     * 脉搏--Pulse
     **/
    public void setPulse(String pulse) {
        this.pulse = pulse;
    }

    /**
     * 收缩压 --Systolic Blood Pressure
     **/
    public void setSbp(String sbp) {
        this.sbp = sbp;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * BpDbData格式化成List<Map<String, String>>
     */
    public static List<Map<String, String>> bpDaoToUpload(List<BpDbData> bpData) {
        // An empty input gives an empty list. Each row becomes its own HashMap, and null values
        // are kept as entries with null values.
        List<Map<String, String>> list = new ArrayList<>();
        for (int i = 0; i < bpData.size(); i++) {
            Map<String, String> map = new HashMap<String, String>();
            BpDbData bean = bpData.get(i);
            map.put("memberId", bean.getMemberId());
            map.put("deviceMac", bean.getDeviceMac());
            map.put("deviceDigitalId", bean.getDeviceDigitalId());
            // Database names map back to server keys here: deviceType becomes "type",
            // arrhythmiaFlg becomes "ihbFlg" and userIndex becomes "measureId", the reverse of
            // BpSeverData.bpSeverToDb.
            map.put("type", bean.getDeviceType());
            map.put("sbp", bean.getSystolic());
            map.put("dbp", bean.getDiastolic());
            map.put("pulse", bean.getPulse());
            map.put("bmFlg", bean.getBmFlg());
            map.put("ihbFlg", bean.getArrhythmiaFlg());
            map.put("cwsFlg", bean.getCwsFlg());
            map.put("measureId", bean.getUserIndex());
            map.put("measureAt", bean.getMeasureTime());
            // Every uploaded record is tagged with source "10" (device), whatever the row
            // contains.
            map.put("bpSource", "10");
            list.add(map);
        }
        return list;
    }

    /**
     * BpDbData格式化成List<Map<String, String>>
     */
    public static List<Map<String, String>> bpDaoToUpdate(List<BpDbData> bpData) {
        // Builds update maps with only the server id, the systolic, diastolic and pulse values and
        // the measurement time. Flags and device fields are left out. An empty input gives an
        // empty list.
        List<Map<String, String>> list = new ArrayList<>();
        for (int i = 0; i < bpData.size(); i++) {
            Map<String, String> map = new HashMap<String, String>();
            BpDbData bean = bpData.get(i);
            map.put("id", bean.getServerId());
            map.put("sbp", bean.getSystolic());
            map.put("dbp", bean.getDiastolic());
            map.put("pulse", bean.getPulse());
            map.put("measureAt", bean.getMeasureTime());
            list.add(map);
        }
        return list;
    }

    public static String bpDaoToDelete(List<BpDbData> bpData) {
        // Builds the id list by string concatenation. For server ids 5 and 7 the result is
        // "[5,7]". The closing bracket is appended only with the last element, so an empty list
        // returns just "[", and a null server id appears as "null".
        String id = "[";
        for (int i = 0; i < bpData.size(); i++) {
            BpDbData bean = bpData.get(i);
            id += bean.getServerId() + (i == bpData.size() -1 ? "]" :",");
        }
        // Logs the assembled id string at debug level before returning it.
        AppLog.debug("aa", id);
        return id;
    }

}
