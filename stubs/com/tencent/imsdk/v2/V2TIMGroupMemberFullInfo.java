// Stand-in for Tencent IM SDK's V2TIMGroupMemberFullInfo: a member of getGroupMemberList, with
// the member's role in the group.
package com.tencent.imsdk.v2;

public class V2TIMGroupMemberFullInfo extends V2TIMGroupMemberInfo {

    /**
     * Roles here are 1 to 3, but the real SDK uses other numbers, so compare roles only by these
     * names.
     */
    public static final int V2TIM_GROUP_MEMBER_ROLE_MEMBER = 1;
    public static final int V2TIM_GROUP_MEMBER_ROLE_ADMIN = 2;
    public static final int V2TIM_GROUP_MEMBER_ROLE_OWNER = 3;

    private final int role;

    public V2TIMGroupMemberFullInfo(String userID, String nickName, String faceUrl, int role) {
        super(userID, nickName, faceUrl);
        this.role = role;
    }

    public int getRole() {
        return role;
    }
}
