/*
 * Plain holder of five values for one entry: id, pulse, dbp, sbp and measureAt. Every value is
 * kept as a String, and nothing here converts or checks it, so any numeric use needs parsing by
 * the caller.
 */
package cn.com.elvodor.omronplus.vivo.model;

public class updateBpBack {

    private String id;
    private String pulse;
    private String dbp;
    private String measureAt;
    private String sbp;

    public String getDbp() {
        return dbp;
    }

    public String getId() {
        return id;
    }

    public String getMeasureAt() {
        return measureAt;
    }

    public String getPulse() {
        return pulse;
    }

    public String getSbp() {
        return sbp;
    }

    public void setDbp(String dbp) {
        this.dbp = dbp;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMeasureAt(String measureAt) {
        this.measureAt = measureAt;
    }

    public void setPulse(String pulse) {
        this.pulse = pulse;
    }

    public void setSbp(String sbp) {
        this.sbp = sbp;
    }
}
