/*
 * Carries one bonding notification made of a device name, a message and an integer status, with a
 * toString that prints all three for logging.
 */
package app.bond;

public class BondEvent {

    public String deviceName;
    public String msg;

    public int status;

    public BondEvent(String deviceName,String msg,int status){
        this.deviceName = deviceName;
        this.msg = msg;
        this.status = status;
    }

    @Override
    public String toString() {
        return "BondEvent{" +
                "deviceName='" + deviceName + '\'' +
                ", msg='" + msg + '\'' +
                ", status=" + status +
                '}';
    }
}
