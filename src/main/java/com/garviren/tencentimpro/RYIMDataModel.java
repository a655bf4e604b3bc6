/*
 * Converts IM values between the SDK and JS through fixed int tables whose index is the JS number.
 * The helper js searches a table for an SDK value and returns its index, and hy indexes a table
 * after a range check. The public hy* and js* methods only choose the table. The info methods
 * build JSON objects and arrays from SDK info objects, converting custom fields between UTF-8
 * bytes and text. getInstance hands out one instance, and the protected constructor lets the
 * per-module data models extend this class with singletons of their own.
 */
package com.garviren.tencentimpro;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tencent.imsdk.v2.V2TIMGroupChangeInfo;
import com.tencent.imsdk.v2.V2TIMGroupInfo;
import com.tencent.imsdk.v2.V2TIMGroupMemberChangeInfo;
import com.tencent.imsdk.v2.V2TIMGroupMemberFullInfo;
import com.tencent.imsdk.v2.V2TIMGroupMemberInfo;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMUserFullInfo;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every IM conversion between the SDK and JS: js* turns SDK values into JSON, hy* a JS number into
 * the SDK value. Each table below lists the SDK values in the order of their JS numbers (README,
 * "JS numbering"). An SDK value outside a table answers -1; a JS number outside it answers the
 * value of JS number 0.
 */
public class RYIMDataModel {

    /**
     * Holds only the base class's instance; each subclass keeps its own static field, so their
     * getInstance calls return distinct objects.
     */
    private static RYIMDataModel instance;

    /**
     * Used only to turn an SDK status into a JS number; for example, logged in gives 1.
     */
    private static final int[] LOGIN_STATUS = {
            V2TIMManager.V2TIM_STATUS_LOGOUT,
            V2TIMManager.V2TIM_STATUS_LOGINED,
            V2TIMManager.V2TIM_STATUS_LOGINING};

    private static final int[] GENDER = {
            V2TIMUserFullInfo.V2TIM_GENDER_UNKNOWN,
            V2TIMUserFullInfo.V2TIM_GENDER_MALE,
            V2TIMUserFullInfo.V2TIM_GENDER_FEMALE};

    private static final int[] FRIEND_ALLOW_TYPE = {
            V2TIMUserFullInfo.V2TIM_FRIEND_ALLOW_ANY,
            V2TIMUserFullInfo.V2TIM_FRIEND_NEED_CONFIRM,
            V2TIMUserFullInfo.V2TIM_FRIEND_DENY_ANY};

    /**
     * GROUP_ADD_OPT and GROUP_MEMBER_ROLE are used only from JS to the SDK, and GROUP_CHANGE_TYPE
     * only from the SDK to JS.
     */
    private static final int[] GROUP_ADD_OPT = {
            V2TIMGroupInfo.V2TIM_GROUP_ADD_FORBID,
            V2TIMGroupInfo.V2TIM_GROUP_ADD_AUTH,
            V2TIMGroupInfo.V2TIM_GROUP_ADD_ANY};

    private static final int[] GROUP_MEMBER_ROLE = {
            V2TIMGroupMemberFullInfo.V2TIM_GROUP_MEMBER_ROLE_MEMBER,
            V2TIMGroupMemberFullInfo.V2TIM_GROUP_MEMBER_ROLE_ADMIN,
            V2TIMGroupMemberFullInfo.V2TIM_GROUP_MEMBER_ROLE_OWNER};

    private static final int[] GROUP_CHANGE_TYPE = {
            V2TIMGroupChangeInfo.V2TIM_GROUP_INFO_CHANGE_TYPE_NAME,
            V2TIMGroupChangeInfo.V2TIM_GROUP_INFO_CHANGE_TYPE_INTRODUCTION,
            V2TIMGroupChangeInfo.V2TIM_GROUP_INFO_CHANGE_TYPE_NOTIFICATION,
            V2TIMGroupChangeInfo.V2TIM_GROUP_INFO_CHANGE_TYPE_FACE_URL,
            V2TIMGroupChangeInfo.V2TIM_GROUP_INFO_CHANGE_TYPE_OWNER};

    protected RYIMDataModel() {
    }

    public static RYIMDataModel getInstance() {
        if (instance == null) {
            instance = new RYIMDataModel();
        }
        return instance;
    }

    private static int js(int[] table, int value) {
        for (int i = 0; i < table.length; i++) {
            // The first match wins, so the answer is the lowest index holding the value;
            // js(GENDER, V2TIM_GENDER_FEMALE) gives 2.
            if (table[i] == value) {
                return i;
            }
        }
        return -1;
    }

    private static int hy(int[] table, int number) {
        // For a table of three, the numbers 0 to 2 index it directly, while 3 or -1 fall back to
        // entry 0; hyGender(7) gives V2TIM_GENDER_UNKNOWN.
        return number >= 0 && number < table.length ? table[number] : table[0];
    }

    public int jsLoginStatus(int status) {
        return js(LOGIN_STATUS, status);
    }

    public int hyGender(int gender) {
        return hy(GENDER, gender);
    }

    public int hyFriendAllowType(int allowType) {
        return hy(FRIEND_ALLOW_TYPE, allowType);
    }

    public int hyGroupAddOpt(int groupAddOpt) {
        return hy(GROUP_ADD_OPT, groupAddOpt);
    }

    public int hyGroupMemberRole(int role) {
        return hy(GROUP_MEMBER_ROLE, role);
    }

    /** Each custom field's text, as UTF-8 bytes. */
    public HashMap<String, byte[]> hyCustomInfo(JSONObject customInfo) {
        HashMap<String, byte[]> res = new HashMap<>();
        // getString turns a non-string value into text first, so {"level": 5} stores the bytes of
        // "5".
        for (String key : customInfo.keySet()) {
            res.put(key, customInfo.getString(key).getBytes(StandardCharsets.UTF_8));
        }
        return res;
    }

    /** The keys are those setSelfInfo takes, plus userId. */
    public JSONObject jsUserFullInfo(V2TIMUserFullInfo info) {
        JSONObject customInfo = new JSONObject();
        // Reverses hyCustomInfo: each byte value is decoded as UTF-8 text under the same key.
        for (Map.Entry<String, byte[]> entry : info.getCustomInfo().entrySet()) {
            customInfo.put(entry.getKey(), new String(entry.getValue(), StandardCharsets.UTF_8));
        }
        JSONObject res = new JSONObject();
        res.put("userId", info.getUserID());
        res.put("nickName", info.getNickName());
        res.put("faceUrl", info.getFaceUrl());
        res.put("selfSignature", info.getSelfSignature());
        // gender and allowType become JS numbers, or -1 for a value outside their table; birthday,
        // level and role pass through as the SDK gives them.
        res.put("gender", js(GENDER, info.getGender()));
        res.put("allowType", js(FRIEND_ALLOW_TYPE, info.getAllowType()));
        res.put("birthday", info.getBirthday());
        res.put("level", info.getLevel());
        res.put("role", info.getRole());
        res.put("customInfo", customInfo);
        return res;
    }

    public JSONArray jsUserFullInfoList(List<V2TIMUserFullInfo> infoList) {
        JSONArray res = new JSONArray();
        // Keeps the order of the SDK list, one object per entry.
        for (V2TIMUserFullInfo info : infoList) {
            res.add(this.jsUserFullInfo(info));
        }
        return res;
    }

    public JSONObject jsGroupMemberInfo(V2TIMGroupMemberInfo info) {
        JSONObject res = new JSONObject();
        // A plain member sends only its id, nickname and face URL.
        res.put("userId", info.getUserID());
        res.put("nickName", info.getNickName());
        res.put("faceUrl", info.getFaceUrl());
        return res;
    }

    public JSONArray jsGroupMemberInfoList(List<V2TIMGroupMemberInfo> infoList) {
        JSONArray res = new JSONArray();
        for (V2TIMGroupMemberInfo info : infoList) {
            res.add(this.jsGroupMemberInfo(info));
        }
        return res;
    }

    public JSONArray jsGroupMemberChangeInfoList(List<V2TIMGroupMemberChangeInfo> infoList) {
        JSONArray res = new JSONArray();
        for (V2TIMGroupMemberChangeInfo info : infoList) {
            JSONObject item = new JSONObject();
            item.put("userId", info.getUserID());
            // muteTime is passed through unconverted.
            item.put("muteTime", info.getMuteTime());
            res.add(item);
        }
        return res;
    }

    public JSONArray jsGroupChangeInfoList(List<V2TIMGroupChangeInfo> infoList) {
        JSONArray res = new JSONArray();
        for (V2TIMGroupChangeInfo info : infoList) {
            JSONObject item = new JSONObject();
            // The change type becomes its JS number; for example, an owner change gives 4. The
            // value is passed through as the SDK gives it.
            item.put("type", js(GROUP_CHANGE_TYPE, info.getType()));
            item.put("value", info.getValue());
            res.add(item);
        }
        return res;
    }
}
