/*
 * LitePal model of a single blood-pressure reading, with static helpers that store manual
 * readings, detect and delete duplicates, hand unuploaded rows over to a member, apply server
 * edits and deletions, and compute per-day averages. Duplicates are keyed on device digital ID,
 * user index, measure time and, in most cases, member ID or server ID. The isUploaded column
 * carries sync state: manual rows start at 0, server edits set 2 and deletions set 3, and the
 * average queries drop 3 by requiring isUploaded < 3. Timestamps are stored as strings and ordered
 * as strings, both in the upload-time query and in compareTo, which sorts newest first.
 */
package cn.com.elvodor.omronplus.vivo.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import app.card.animation.AppLog;
import app.util.ObtarenUtils;

import cn.com.elvodor.omronplus.vivo.model.BpAverageBean;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.litepal.crud.DataSupport;

/**
 * Implements the raw Comparable, so compareTo casts its argument and throws ClassCastException
 * when given anything other than a BpDbData.
 */
public class BpDbData extends DataSupport implements Comparable, Serializable {
    private static final String TAG = "BpDbData";
    private int id;
    private String serverId;
    private String memberId;
    private String deviceMac;
    private String deviceDigitalId;
    private String deviceType;
    private String systolic;
    private String diastolic;
    private String pulse;
    private String cwsFlg;
    private String bmFlg;
    private String arrhythmiaFlg;
    private String measureTime;
    private String uploadTime;
    private String isUploaded;
    private String userIndex;



    /**
     * 保存手动录入的非蓝牙血压数据，重复时不保存
     */
    public static boolean createAndSave(String memberId, String sbp, String dbp,
                                        String pulse, String measureTime) {
        // Every manual entry gets the same device MAC, digital ID and type and user index 1, so
        // for one member two manual entries collide only when their measureTime strings are
        // exactly equal.
        BpDbData toBeInserted = new BpDbData();
        toBeInserted.serverId = "";
        toBeInserted.memberId = memberId;
        toBeInserted.deviceMac = "00:00:00:00:00:00";
        toBeInserted.deviceDigitalId = "NONBLE-000000000";
        toBeInserted.deviceType = "其他非蓝牙款";
        toBeInserted.userIndex = "1";
        toBeInserted.systolic = sbp;
        toBeInserted.diastolic = dbp;
        toBeInserted.pulse = pulse;
        toBeInserted.cwsFlg = "0";
        toBeInserted.bmFlg = "0";
        toBeInserted.arrhythmiaFlg = "0";
        toBeInserted.measureTime = measureTime;
        // This default upload time is the same value getLatestUploadTime returns when the member
        // has no rows.
        toBeInserted.uploadTime = "1900-01-01 00:00:00";
        toBeInserted.isUploaded = "0";
        // serverId is empty here, so isDuplicate always takes its local-key branch for manual
        // entries.
        if (!isDuplicate(toBeInserted)) { //如果不重复
            toBeInserted.save();
            return true;
        }
        return false;
    }

    /**
     * With a serverId, a row counts as a duplicate if it matches on serverId and member, or on
     * device digital ID, user index, measure time and member. Without one, the member condition is
     * added only when memberId is non-empty, so a memberless reading also matches rows stored
     * under any member.
     */
    public static boolean isDuplicate(BpDbData toBeInserted) {
        List<BpDbData> serverIdIsNull = null;
        if (!TextUtils.isEmpty(toBeInserted.serverId)) { //ServerId 不为空
            serverIdIsNull = DataSupport.where("deviceDigitalId = ? and userIndex=? and measureTime=? and memberId = ?",
                    toBeInserted.deviceDigitalId, toBeInserted.userIndex, toBeInserted.measureTime, toBeInserted.memberId).find(BpDbData.class);
            List<BpDbData> byServerId = DataSupport.where("serverId = ? and memberId = ?", toBeInserted.serverId, toBeInserted.memberId).find(BpDbData.class);
            if ((byServerId != null && byServerId.size() > 0) || (serverIdIsNull != null && serverIdIsNull.size() > 0)) {
                return true;
            }
        } else { //ServerId为空
            if (TextUtils.isEmpty(toBeInserted.memberId)) { //没有用户时
                serverIdIsNull = DataSupport.where("deviceDigitalId = ? and userIndex=? and measureTime=?",
                       toBeInserted.deviceDigitalId, toBeInserted.userIndex, toBeInserted.measureTime).find(BpDbData.class);
            } else { //有用户时 用id查找
                serverIdIsNull = DataSupport.where("deviceDigitalId = ? and userIndex=? and measureTime=? and memberId = ?", toBeInserted.deviceDigitalId
                        , toBeInserted.userIndex, toBeInserted.measureTime, toBeInserted.memberId).find(BpDbData.class);
            }
            if (serverIdIsNull != null && serverIdIsNull.size() > 0) {
                return true;
            }
        }
        return false;
    }


    /**
     * 在库里查询与参数BpDbData
     * 保持在设备ID、用户、测量时间上同一的 BP数据
     * 是否重复
     */
    public static boolean isDuplicateWithMac(BpDbData toBeInserted, String originBleMac) {
        List<BpDbData> serverIdIsNull = null;
        if (!TextUtils.isEmpty(toBeInserted.serverId)) { //ServerId 不为空
            serverIdIsNull = DataSupport.where("deviceDigitalId = ? and userIndex=? and measureTime=? and memberId = ?",
                    toBeInserted.deviceDigitalId, toBeInserted.userIndex, toBeInserted.measureTime, toBeInserted.memberId).find(BpDbData.class);
            List<BpDbData> byServerId = DataSupport.where("serverId = ? and memberId = ?", toBeInserted.serverId, toBeInserted.memberId).find(BpDbData.class);
            if ((byServerId != null && byServerId.size() > 0) || (serverIdIsNull != null && serverIdIsNull.size() > 0)) {
                return true;
            }
        } else { //ServerId为空
            if (TextUtils.isEmpty(toBeInserted.memberId)) { //没有用户时
                serverIdIsNull = DataSupport.where("(deviceDigitalId = ? collate nocase or deviceDigitalId = ? collate nocase) and userIndex=? and measureTime=?",
                       toBeInserted.deviceDigitalId, originBleMac, toBeInserted.userIndex, toBeInserted.measureTime).find(BpDbData.class);
            } else { //有用户时 用id查找
                serverIdIsNull = DataSupport.where("deviceDigitalId = ? and userIndex=? and measureTime=? and memberId = ?", toBeInserted.deviceDigitalId
                        , toBeInserted.userIndex, toBeInserted.measureTime, toBeInserted.memberId).find(BpDbData.class);
            }
            if (serverIdIsNull != null && serverIdIsNull.size() > 0) {
                return true;
            }
        }
        return false;
    }


    /**
     * Deletes every row sharing device digital ID, user index, measure time and memberId, whatever
     * its serverId or upload state; unlike isDuplicate, memberId is always part of the key.
     */
    public static void deleteDuplicates(BpDbData toBeInserted) {
        List<BpDbData> forBleAndNull;

        forBleAndNull=DataSupport.where("deviceDigitalId = ? and userIndex=? and measureTime=? and memberId = ?", toBeInserted.deviceDigitalId
                , toBeInserted.userIndex, toBeInserted.measureTime,toBeInserted.memberId).find(BpDbData.class);

        if(forBleAndNull!=null&&forBleAndNull.size()>0){
            for (int i = 0; i < forBleAndNull.size(); i++) {
                forBleAndNull.get(i).delete();
            }
        }

    }

    // 取得该用户最近的上传时间，没有数据时返回默认时间
    public static String getLatestUploadTime(String memberId) {
        // Takes the largest uploadTime by string order, which matches time order for values in the
        // same zero-padded form as the default below.
        List<BpDbData> list = DataSupport.where("memberId = ?", memberId).order("uploadTime desc").find(BpDbData.class);
        if (list != null && list.size() > 0) {
            return list.get(0).uploadTime;
        }
        return "1900-01-01 00:00:00";
    }

    // 取得未上传的数据，没有memberId的记录归到该用户
    public static List<BpDbData> getNotUploaded(String memberId) {
        // Memberless rows are reassigned both in the returned objects and in the table. The update
        // is keyed on device digital ID, user index and measure time, so one call moves every
        // memberless row that shares those keys.
        List<BpDbData> list = DataSupport.where("isUploaded = 0 and (memberId = ? or memberId = '' )", memberId)
                .find(BpDbData.class);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).memberId.equals("") || list.get(i).memberId == null) {
                BpDbData data = list.get(i);
                data.memberId = memberId;
                ContentValues values = new ContentValues();
                values.put("memberId", memberId);
                DataSupport.updateAll(BpDbData.class, values, "deviceDigitalId = ? and userIndex=? and measureTime=? and memberId = '' ",
                        data.deviceDigitalId, data.userIndex, data.measureTime);
            }
        }
        return list;
    }

    /**
     * Overwrites the measured values and time of the row with this serverId for this member and
     * sets isUploaded to 2.
     */
    public static void updateMeasurementByServerId(String serverId, String memberId, String measureTime, String sbp, String dbp, String pulseRate) {
        ContentValues values = new ContentValues();
        values.put("measureTime", measureTime);
        values.put("systolic", sbp);
        values.put("diastolic", dbp);
        values.put("pulse", pulseRate);
        values.put("isUploaded", "2");
        DataSupport.updateAll(BpDbData.class, values, "serverId = ? and memberId = ?", serverId, memberId);
    }

    /**
     * The row is kept rather than deleted; isUploaded 3 removes it from getBpAverages, whose
     * queries require isUploaded < 3.
     */
    public static void markAsDeleted(String serverId, String memberId) {
        ContentValues values = new ContentValues();
        values.put("isUploaded", "3");
        DataSupport.updateAll(BpDbData.class, values, "serverId = ? and memberId = ?", serverId, memberId);
    }

    /**
     * 按天取得血压平均值
     */
    public static List<BpAverageBean> getBpAverages(String memberId, int isDayTime, boolean isMainPage) {
        AppLog.info(TAG, "getBpDataByStart memberId:" + memberId + ", type:" + isDayTime);
        String startDate = "1990-01-01";
        String endDate = startDate;
        // 取最近的测量天数：memberId为空时7天，否则14或90天
        int compareDay;
        if (TextUtils.isEmpty(memberId)) {
            compareDay = 7;
        } else if (isMainPage) {
            compareDay = 14;
        } else {
            compareDay = 90;
        }

        // Lists the distinct calendar days with readings for this member, leaving out rows marked
        // 3; SQLite date() drops the time of day.
        Cursor cursor = DataSupport.findBySQL("select date(measureTime) from bpdbdata where memberId = ? and isUploaded < 3 group by date(measureTime)", memberId);

        Set<String> distinctDates = new HashSet<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                distinctDates.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        // A HashSet has no order, so days are parsed to epoch millis and sorted ascending, then
        // copied back newest first, which makes customTestDates.get(0) the latest day.
        List<Long> uTestDates = new ArrayList<>();
        SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd");

        distinctDates.forEach(date -> addParsedDate(uTestDates, format, date));
        Collections.sort(uTestDates);
        List<String> customTestDates = new ArrayList<>();
        for (int i = uTestDates.size() - 1; i >= 0; i--) {

            customTestDates.add(format.format(new Date(uTestDates.get(i))));
        }
        // With 20 distinct days and compareDay 14, the window runs from the 14th newest day to the
        // newest. With 5 days it spans all 5. With one day, startDate stays 1990-01-01 and endDate
        // is that day. With no days, both bounds stay 1990-01-01.
        if (customTestDates.size() > compareDay) {
            startDate = customTestDates.get(compareDay - 1);
            endDate = customTestDates.get(0);
        } else {
            if (customTestDates.size() <= compareDay && customTestDates.size() > 1) {
                compareDay = customTestDates.size();
                startDate = customTestDates.get(compareDay - 1);
                endDate = customTestDates.get(0);
            } else if (customTestDates.size() == 1) {
                endDate = customTestDates.get(0);
            }
        }
        List<BpAverageBean> result = new ArrayList<>();
        Cursor cursor2 = null;
        // isDayTime 0 averages each whole day; 1 averages only readings whose time of day lies
        // between 04:00:00 and 10:00:00 inclusive. SQLite avg converts the stored text values to
        // numbers.
        if (isDayTime == 0) {
            cursor2 = DataSupport.findBySQL("select date(measureTime),avg(systolic),avg(diastolic),avg(pulse) from bpdbdata where memberId = ? and isUploaded < 3 and date(measureTime) between ? and ? group by date(measureTime)"
                    , memberId, startDate, endDate);
        } else if (isDayTime == 1) {
            cursor2 = DataSupport.findBySQL("select date(measureTime),avg(systolic),avg(diastolic),avg(pulse) from bpdbdata where memberId = ? and isUploaded < 3 and date(measureTime) between ? and ? and time(measureTime) between '04:00:00' and '10:00:00'" +
                    "group by date(measureTime)", memberId, startDate, endDate);
        }

        if (cursor2 != null && cursor2.moveToFirst()) {
            do {
                BpAverageBean bean = new BpAverageBean();
                // Columns follow the select list: the day, then average systolic, diastolic and
                // pulse.
                String measureAt = cursor2.getString(0);
                double sbpAverage = cursor2.getDouble(1);
                double dbpAverage = cursor2.getDouble(2);
                double pulseAverage = cursor2.getDouble(3);
                bean.setSbpAverage(sbpAverage);
                bean.setDbpAverage(dbpAverage);
                bean.setPluseAverage(pulseAverage);
                bean.setMeasureAt(measureAt);
                result.add(bean);
            } while (cursor2.moveToNext());
        }
        cursor2.close();

        return result;
    }

    /**
     * Each date that parses is appended as epoch millis in the formatter's default time zone; a
     * ParseException only prints a stack trace, and that date is skipped.
     */
    public static void addParsedDate(List<Long> uTestDates, SimpleDateFormat format, String date) {
        try {
            Date parsedDate = format.parse(date);
            uTestDates.add(parsedDate.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }


    @Override
    public int compareTo(Object o) {
        BpDbData target = (BpDbData) o;
        // The string comparison is negated, so sorting puts the latest measureTime first; for
        // strings in the same zero-padded form, string order equals time order.
        return -this.measureTime.compareTo(target.measureTime);
    }

    public void setArrhythmiaFlg(String arrhythmiaFlg) {
        this.arrhythmiaFlg = arrhythmiaFlg;
    }

    public void setBmFlg(String bmFlg) {
        this.bmFlg = bmFlg;
    }

    public void setCwsFlg(String cwsFlg) {
        this.cwsFlg = cwsFlg;
    }

    public void setDeviceDigitalId(String deviceDigitalId) {
        this.deviceDigitalId = deviceDigitalId;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setDiastolic(String diastolic) {
        this.diastolic = diastolic;
    }

    public void setIsUploaded(String isUploaded) {
        this.isUploaded = isUploaded;
    }

    public void setMeasureTime(String measureTime) {
        this.measureTime = measureTime;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public void setPulse(String pulse) {
        this.pulse = pulse;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setSystolic(String systolic) {
        this.systolic = systolic;
    }

    public void setUploadTime(String uploadTime) {
        this.uploadTime = uploadTime;
    }

    public void setUserIndex(String userIndex) {
        this.userIndex = userIndex;
    }

    public String getArrhythmiaFlg() {
        return arrhythmiaFlg;
    }

    public String getBmFlg() {
        return bmFlg;
    }

    public String getCwsFlg() {
        return cwsFlg;
    }

    public String getDeviceDigitalId() {
        return deviceDigitalId;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getDiastolic() {
        return diastolic;
    }

    public String getMeasureTime() {
        return measureTime;
    }

    public String getMemberId() {
        return memberId;
    }

    public String getPulse() {
        return pulse;
    }

    @Override
    public String toString() {
        // Only deviceMac is passed through ObtarenUtils.maskString; cwsFlg, bmFlg and
        // arrhythmiaFlg are left out of the text.
        return "BpDbData{" +
                "serverId='" +serverId + '\'' +
                ", memberId='" + memberId + '\'' +
                ", deviceMac='" + ObtarenUtils.maskString(deviceMac) + '\'' +
                ", deviceDigitalId='" + deviceDigitalId + '\'' +
                ", deviceType='" + deviceType + '\'' +
                ", systolic='" + systolic + '\'' +
                ", diastolic='" + diastolic + '\'' +
                ", pulse='" + pulse + '\'' +
                ", userIndex='" + userIndex + '\'' +
                ", measureTime='" + measureTime + '\'' +
                ", uploadTime='" + uploadTime + '\'' +
                ", isUploaded='" + isUploaded + '\'' +
                '}';
    }

    public String getServerId() {
        return serverId;
    }

    public String getSystolic() {
        return systolic;
    }

    public String getUploadTime() {
        return uploadTime;
    }

    public String getUserIndex() {
        return userIndex;
    }
}
