// Stand-in for Tencent IM SDK's V2TIMUserFullInfo: a user's profile. A profile the caller builds
// for setSelfInfo carries only the fields it sets; the cloud merges them into the stored profile,
// and every profile it answers has all fields (empty ones for a user who never set them).
package com.tencent.imsdk.v2;

import java.util.HashMap;
import java.util.Map;

public class V2TIMUserFullInfo {

    public static final int V2TIM_GENDER_UNKNOWN = 0;
    public static final int V2TIM_GENDER_MALE = 1;
    public static final int V2TIM_GENDER_FEMALE = 2;

    public static final int V2TIM_FRIEND_ALLOW_ANY = 0;
    public static final int V2TIM_FRIEND_NEED_CONFIRM = 1;
    public static final int V2TIM_FRIEND_DENY_ANY = 2;

    private String userID;
    private String nickName;
    private String faceUrl;
    private String selfSignature;
    private Integer gender;
    private Integer allowType;
    private Long birthday;
    private Integer level;
    private Integer role;
    private Map<String, byte[]> customInfo;

    public V2TIMUserFullInfo() {
    }

    /** The profile of a user who never set one: the id and empty fields. */
    V2TIMUserFullInfo(String userID) {
        this.userID = userID;
        this.nickName = "";
        this.faceUrl = "";
        this.selfSignature = "";
        this.gender = V2TIM_GENDER_UNKNOWN;
        this.allowType = V2TIM_FRIEND_ALLOW_ANY;
        this.birthday = 0L;
        this.level = 0;
        this.role = 0;
        this.customInfo = new HashMap<>();
    }

    /** Sets the fields the update carries; custom info is merged key by key. */
    void merge(V2TIMUserFullInfo update) {
        if (update.nickName != null) nickName = update.nickName;
        if (update.faceUrl != null) faceUrl = update.faceUrl;
        if (update.selfSignature != null) selfSignature = update.selfSignature;
        if (update.gender != null) gender = update.gender;
        if (update.allowType != null) allowType = update.allowType;
        if (update.birthday != null) birthday = update.birthday;
        if (update.level != null) level = update.level;
        if (update.role != null) role = update.role;
        if (update.customInfo != null) customInfo.putAll(update.customInfo);
    }

    V2TIMUserFullInfo copy() {
        V2TIMUserFullInfo copy = new V2TIMUserFullInfo(userID);
        copy.merge(this);
        return copy;
    }

    public String getUserID() {
        return userID;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickname(String nickName) {
        this.nickName = nickName;
    }

    public String getFaceUrl() {
        return faceUrl;
    }

    public void setFaceUrl(String faceUrl) {
        this.faceUrl = faceUrl;
    }

    public String getSelfSignature() {
        return selfSignature;
    }

    public void setSelfSignature(String selfSignature) {
        this.selfSignature = selfSignature;
    }

    /**
     * On an instance made with the public constructor, the int getters throw NullPointerException
     * until their field is set; the real class answers a default.
     */
    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getAllowType() {
        return allowType;
    }

    public void setAllowType(int allowType) {
        this.allowType = allowType;
    }

    public long getBirthday() {
        return birthday;
    }

    public void setBirthday(long birthday) {
        this.birthday = birthday;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public Map<String, byte[]> getCustomInfo() {
        return customInfo;
    }

    public void setCustomInfo(Map<String, byte[]> customInfo) {
        this.customInfo = customInfo;
    }
}
