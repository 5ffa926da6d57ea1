/*
 * Builds one BpDbData row from a map of string measurement values and saves it unless a matching
 * record already exists. The row also takes the session's member id, device MAC, product index,
 * device model and measurement number. As a Predicate it returns true only when the row was saved
 * and false for a duplicate.
 */
package app.ble.scan;

import app.card.animation.AppLog;
import app.store.SharedPrefUtil;
import app.util.ObtarenUtils;

import cn.com.elvodor.omronplus.vivo.dao.BpDbData;

import java.util.HashMap;
import java.util.function.Predicate;

public final class BpResultSaver implements Predicate {
    public final BpOgscManager scanSession;

    public BpResultSaver(BpOgscManager bpBleManager) {
        this.scanSession = bpBleManager;
    }

    @Override
    public final boolean test(Object o) {
        // The argument must be a HashMap; any other type throws ClassCastException, and a missing
        // key leaves the matching field null.
        HashMap map = (HashMap) o;
        AppLog.error("tttt同步到数据：size = " + this.scanSession.measurementList.size(), "stringStringHashMap = " + map);
        BpDbData data = new BpDbData();
        data.setServerId("");
        data.setMemberId(ObtarenUtils.getMemberId(this.scanSession.context));
        data.setDeviceMac(this.scanSession.targetMac);
        data.setDeviceDigitalId(this.scanSession.productIndex);
        data.setDeviceType(this.scanSession.deviceInfo.model);
        // The measurement number is turned into a string by joining it to an empty string.
        data.setUserIndex("" + this.scanSession.measurementNo);
        data.setSystolic((String) map.get("systolic"));
        data.setDiastolic((String) map.get("diastolic"));
        data.setPulse((String) map.get("pulse"));
        data.setCwsFlg((String) map.get("cwsFlg"));
        data.setBmFlg((String) map.get("bmFlg"));
        data.setArrhythmiaFlg((String) map.get("arrhythmiaFlg"));
        data.setMeasureTime((String) map.get("measureTime"));
        // Every new row gets the same fixed upload time and an upload flag of "0".
        data.setUploadTime("1900-01-01 00:00:00");
        data.setIsUploaded("0");
        AppLog.error("bpManager", "mDeviceMac = " + this.scanSession.targetMac + ",mSerialId = "
                + this.scanSession.productIndex + ",mDeviceType = " + this.scanSession.deviceInfo.model);
        boolean saved;
        // 仅保存数据库中不存在的记录
        if (!BpDbData.isDuplicateWithMac(data, (String) SharedPrefUtil.get(this.scanSession.context, "DEVICE_NAME", ""))) {
            AppLog.error("tttt同步到数据库数据：", "stringStringHashMap = " + map);
            data.save();
            saved = true;
        } else {
            AppLog.error("tttt重复数据：", "stringStringHashMap = " + map);
            saved = false;
        }
        return saved;
    }
}
