/*
 * Login request body that is filled only through setters. clientId is an int, so it stays 0 unless
 * setClientId is called.
 */
package cn.com.elvodor.omronplus.vivo.model;

/**
 * Password login request body.
 */
public class UserInfo {
    private String loginId;
    private String password;
    private int clientId;

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }
}
