// Stand-in for Tencent IM SDK's V2TIMGroupInfo: a group's profile, as the caller gives it to
// createGroup and as getGroupsInfo answers it (with the owner and the member count).
package com.tencent.imsdk.v2;

public class V2TIMGroupInfo {

    public static final int V2TIM_GROUP_ADD_FORBID = 0;
    public static final int V2TIM_GROUP_ADD_AUTH = 1;
    public static final int V2TIM_GROUP_ADD_ANY = 2;

    private String groupID;
    private String groupType;
    private String groupName;
    private String notification;
    private String introduction;
    private String faceUrl;
    private boolean allMuted;
    private int groupAddOpt = V2TIM_GROUP_ADD_AUTH;
    String owner;
    int memberCount;

    V2TIMGroupInfo copy() {
        V2TIMGroupInfo copy = new V2TIMGroupInfo();
        copy.groupID = groupID;
        copy.groupType = groupType;
        copy.groupName = groupName;
        copy.notification = notification;
        copy.introduction = introduction;
        copy.faceUrl = faceUrl;
        copy.allMuted = allMuted;
        copy.groupAddOpt = groupAddOpt;
        copy.owner = owner;
        copy.memberCount = memberCount;
        return copy;
    }

    public String getGroupID() {
        return groupID;
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    public String getGroupType() {
        return groupType;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * No getter reads notification or introduction back in this stub, unlike the IM SDK's class,
     * which has getNotification and getIntroduction.
     */
    public void setNotification(String notification) {
        this.notification = notification;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public String getFaceUrl() {
        return faceUrl;
    }

    public void setFaceUrl(String faceUrl) {
        this.faceUrl = faceUrl;
    }

    public boolean isAllMuted() {
        return allMuted;
    }

    public void setAllMuted(boolean allMuted) {
        this.allMuted = allMuted;
    }

    public int getGroupAddOpt() {
        return groupAddOpt;
    }

    public void setGroupAddOpt(int groupAddOpt) {
        this.groupAddOpt = groupAddOpt;
    }

    public String getOwner() {
        return owner;
    }

    public int getMemberCount() {
        return memberCount;
    }
}
