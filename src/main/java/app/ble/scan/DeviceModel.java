/*
 * Maps each known device to three strings: the Bluetooth LE name it advertises, a short display
 * model and a longer model code. A scanner can match an advertised name against bleName to find
 * the constant. The fields are public and not final, so a change made through one constant is seen
 * by every user of it.
 */
package app.ble.scan;

import java.io.Serializable;

public enum DeviceModel implements Serializable {
    J750("BLEsmart_00000328","J750","HEM-7271T_SH3"),
    J751("BLEsmart_00000335","J751","HEM-7271P-SH3"),
    U18("BLEsmart_00000357","U18","HEM-7138JT-SH"),
    T50("BLEsmart_0000034E","T50","HEM-8630T-SH"),
    J760("BLEsmart_00000341","J760","HEM-7600T_W-SH3W"),
    J761("BLEsmart_00000340","J761","HEM-7600T-SH3BK"),
    U36T("BLEsmart_00000376","U36T","HEM-7153T_ASH"),
    U36J("BLEsmart_00000377","U36J","HEM-7153JT_ASH"),
    J732("BLEsmart_00000336","J732","HEM-7139T-SH3"),
    U32("BLEsmart_00000339","U32","HEM-7138T-SH"),
    U32K("BLEsmart_0000033B","U32K","HEM-7138K-SH"),
    J730("BLEsmart_0000033C","J730","HEM-7136T-SH3"),
    J735("BLEsmart_00000374","J735","HEM-7155T-ASH3"),
    /**
     * J735 and J738 have the same modelCode, so that field alone cannot tell these two constants
     * apart; their bleName and model differ.
     */
    J738("BLEsmart_00000375","J738","HEM-7155T-ASH3"),
    HEM6231T("BLEsmart_0000034B","HEM-6231T","HEM-6231T-SH");


    /**蓝牙设备名*/
    public String bleName;

    /**型号*/
    public String model;

    /**型号代码*/
    public String modelCode;


    private DeviceModel(String bleName,String model,String modelCode) {
        this.bleName = bleName;
        this.model = model;
        this.modelCode = modelCode;
    }
}
