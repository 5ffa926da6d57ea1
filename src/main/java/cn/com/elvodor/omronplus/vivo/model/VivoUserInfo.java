/*
 * Plain holder of seven String profile fields: openid, nickname, avatar, location, gender, phone
 * and empowerDate. Because every field is a String, default Java serialization covers the whole
 * object with no custom code. No field is validated or parsed; empowerDate and gender stay as the
 * text they were set to.
 */
package cn.com.elvodor.omronplus.vivo.model;

import java.io.Serializable;

public class VivoUserInfo implements Serializable, Cloneable{
    private String openid;
    private String nickname;
    private String avatar;
    private String location;
    private String gender;
    private String phone;
    private String empowerDate;

    public String getAvatar() {
        return avatar;
    }

    public String getEmpowerDate() {
        return empowerDate;
    }

    public String getGender() {
        return gender;
    }

    public String getLocation() {
        return location;
    }

    public String getNickname() {
        return nickname;
    }

    public String getOpenid() {
        return openid;
    }

    public String getPhone() {
        return phone;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setEmpowerDate(String empowerDate) {
        this.empowerDate = empowerDate;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Prints gender before location, the reverse of their declaration order; each field appears
     * quoted, so a null field shows as 'null'.
     */
    @Override
    public String toString() {
        return "VivoUserInfo{" +
                "openid='" + openid + '\'' +
                ", nickname='" + nickname + '\'' +
                ", avatar='" + avatar + '\'' +
                ", gender='" + gender + '\'' +
                ", location='" + location + '\'' +
                ", phone='" + phone + '\'' +
                ", empowerDate='" + empowerDate + '\'' +
                '}';
    }
}
