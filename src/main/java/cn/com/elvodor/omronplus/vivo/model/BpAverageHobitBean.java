/*
 * Extends BpAverageBean with six int habit flags for drinking, medication, smoking, salt, sport
 * and lack of sleep. The inherited writeToParcel and CREATOR do not carry these flags.
 */
package cn.com.elvodor.omronplus.vivo.model;

public class BpAverageHobitBean extends BpAverageBean {
    /**
     * 饮酒
     **/
    public int flgDrink;
    /**
     * 服药
     **/
    public int flgMedical;
    /**
     * 抽烟
     **/
    public int flgSmoke;
    /**
     * 盐
     **/
    public int flgSalt;
    /**
     * 运动
     **/
    public int flgSports;
    /**
     * 缺失睡眠
     **/
    public int flgInsomnia;
}
