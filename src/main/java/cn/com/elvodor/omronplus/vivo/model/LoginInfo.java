/*
 * Plain holder pairing a member id with its TokenInfo, with no logic beyond getters and setters;
 * until set, the fields are 0 and null.
 */
package cn.com.elvodor.omronplus.vivo.model;

public class LoginInfo {
    private TokenInfo tokenVo;
    private int memberId;

    public int getMemberId() {
        return memberId;
    }

    public TokenInfo getTokenVo() {
        return tokenVo;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    public void setTokenVo(TokenInfo tokenVo) {
        this.tokenVo = tokenVo;
    }
}
