/*
 * Plain holder of a member id and a list of MemberInfo entries; the setter stores the caller's
 * list reference and the getter hands back that same reference.
 */
package cn.com.elvodor.omronplus.vivo.model;

import java.util.List;

public class MemberListInfo {

    private int memberId;
    private List<MemberInfo> memberList;

    public int getMemberId() {
        return memberId;
    }

    public List<MemberInfo> getMemberList() {
        return memberList;
    }

    public void setMemberId(int memberId) {
        this.memberId = memberId;
    }

    public void setMemberList(List<MemberInfo> memberList) {
        this.memberList = memberList;
    }
}
