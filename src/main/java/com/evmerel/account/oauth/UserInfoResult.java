/*
 * Holds a user profile response: the raw JSON plus status code, message, open id, nickname, avatar
 * and phone number. setJson fills most of these at once by parsing the JSON, and the individual
 * setters override single fields.
 */
package com.evmerel.account.oauth;

import org.json.JSONObject;

public class UserInfoResult {


    private int statusCode;
    /**
     * setJson never sets statusMsg; only setStatusMsg does.
     */
    private String statusMsg;
    private String json;
    private String openid;

    private String nickname;

    private String avatar;

    private String phoneNum;


    public String getAvatar() {
        return avatar;
    }

    public String getJson() {
        return json;
    }

    public String getNickname() {
        return nickname;
    }

    public String getOpenid() {
        return openid;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMsg() {
        return statusMsg;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
    //同时设置 other相关属性
    public void setJson(String json) {
        this.json = json;
        try {
            // Malformed JSON is caught below. json stays stored, but the other fields are left
            // unchanged.
            JSONObject jsonObject = new JSONObject(json);
            try {
                // optString gives "" for a missing state key, so parseInt throws and statusCode
                // keeps its old value, which is 0 on a fresh object. A state of "200" sets 200.
                this.statusCode = Integer.parseInt(jsonObject.optString("state"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Missing keys yield "" rather than null, so after a successful parse these fields are
            // not null.
            this.openid = jsonObject.optString("openid");

            this.nickname = jsonObject.optString("nickname");
            this.avatar = jsonObject.optString("avatar");
            // The phone number is taken from the "watermark" key.
            this.phoneNum = jsonObject.optString("watermark");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setStatusMsg(String statusMsg) {
        this.statusMsg = statusMsg;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("UserInfoResult{");
        sb.append("statusCode=").append(statusCode);
        sb.append(", statusMsg='").append(statusMsg).append('\'');
        sb.append(", openid='").append(openid).append('\'');
        sb.append(", nickname='").append(nickname).append('\'');
        sb.append(", avatar='").append(avatar).append('\'');
        sb.append(",phone='").append(phoneNum).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
