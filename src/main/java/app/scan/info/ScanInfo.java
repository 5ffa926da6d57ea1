/*
 * Target type for service-scan JSON that the scan stub parses and hands to listeners. It declares
 * no fields; toString always builds the same text, with each named entry shown as null, 0 or
 * false, and customizedData as "null" from Arrays.toString.
 */
package app.scan.info;

import java.util.Arrays;

public class ScanInfo {


    @Override
    public String toString() {
        return "ScanInfo{" +
                "deviceName='" + null + '\'' +
                ", ServiceId='" + null + '\'' +
                ", deviceType=" + 0 +
                ", openId='" + null + '\'' +
                ", macAddress='" + null + '\'' +
                ", deviceId='" + null + '\'' +
                ", customizedData=" + Arrays.toString((byte[]) null) +
                ", isSameOpenId:" + false +
                ", selfAvatarUrl=" + null +
                ", remoteAvatarUrl=" + null +
                ", selfVivoNickName=" + null +
                '}';
    }
}
