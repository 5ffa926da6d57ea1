/*
 * Target type for connection JSON that the scan stub parses. It declares no fields, and toString
 * returns one constant string that lists each named entry as null or false.
 */
package app.connection;

public class ConnectionInfo {
    @Override
    public String toString() {
        return "ConnectionInfo{" +
                "authToken='" + null + '\'' +
                ", endPointName='" + null + '\'' +
                ", isIncomingConnection=" + false +
                ", deviceId='" + null + '\'' +
                ", selfVivoNickName='" + null + '\'' +
                ", selfOpenId='" + null + '\'' +
                ", selfAvatarUrl='" + null + '\'' +
                ", remoteAvatarUrl='" + null + '\'' +
                ", extraInfo='" + null + '\'' +
                ", isSameOpenId=" + false +
                '}';
    }
}
