// Stand-in for Tencent IM SDK's V2TIMGroupMemberChangeInfo: a change of a member's state in a
// group (its mute time). The stand-in has no action that changes it; callers convert it.
package com.tencent.imsdk.v2;

public class V2TIMGroupMemberChangeInfo {

    private final String userID;
    private final long muteTime;

    public V2TIMGroupMemberChangeInfo(String userID, long muteTime) {
        this.userID = userID;
        this.muteTime = muteTime;
    }

    public String getUserID() {
        return userID;
    }

    public long getMuteTime() {
        return muteTime;
    }
}
