/*
 * Plain holder for an access token, a refresh token, their expiry values, an access date and an
 * account id. All of them are kept as text except the int account id. Nothing here parses the
 * expiry values or checks them against accessDate; each is stored exactly as set. toString is the
 * only method with logic.
 */
package cn.com.elvodor.omronplus.vivo.model;

import app.util.ObtarenUtils;

public class TokenInfo {
    private String accessToken;
    /**
     * expires and expiresIn are two separate strings; this class never converts one into the other
     * or checks that they agree.
     */
    private String expires;
    private String expiresIn;
    private String refreshToken;
    private String accessDate;
    private int accountId;

    public String getAccessDate() {
        return accessDate;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public int getAccountId() {
        return accountId;
    }

    public String getExpires() {
        return expires;
    }

    public String getExpiresIn() {
        return expiresIn;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setAccessDate(String accessDate) {
        this.accessDate = accessDate;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public void setExpires(String expires) {
        this.expires = expires;
    }

    public void setExpiresIn(String expiresIn) {
        this.expiresIn = expiresIn;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    @Override
    public String toString() {
        // accessToken goes through ObtarenUtils.maskString before it is printed. accountId is
        // left out of the output.
        return "TokenInfo{" +
                "accessToken='" + ObtarenUtils.maskString(accessToken) + '\'' +
                ", expires='" + expires + '\'' +
                ", expiresIn='" + expiresIn + '\'' +
                ", refreshToken='" + refreshToken + '\'' +
                ", accessDate='" + accessDate + '\'' +
                '}';
    }
}
