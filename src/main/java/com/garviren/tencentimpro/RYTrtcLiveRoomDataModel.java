/*
 * Converts live room SDK records into fastjson objects for JS. A room list becomes an array of
 * flat five-field objects, and users become {userId, userName, avatarUrl} objects, with the list
 * form reusing the single-user conversion. getInstance hands out one shared instance.
 */
package com.garviren.tencentimpro;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garviren.tencentimpro.model.liveRoom.TRTCLiveRoomDef;

import java.util.List;

/**
 * The live room's conversions: its rooms and users as JSON, besides the shared TRTC ones of
 * RYTrtcCallingDataModel.
 */
public class RYTrtcLiveRoomDataModel extends RYTrtcCallingDataModel {

    private static RYTrtcLiveRoomDataModel instance;

    /**
     * Being synchronized, threads racing on the first call still end up sharing a single instance.
     */
    public static synchronized RYTrtcLiveRoomDataModel getInstance() {
        if (instance == null) {
            instance = new RYTrtcLiveRoomDataModel();
        }
        return instance;
    }

    /**
     * Keeps the list order, and an empty list gives an empty array. A null list throws
     * NullPointerException from the for-each loop.
     */
    public JSONArray jsLiveRoomInfoList(List<TRTCLiveRoomDef.TRTCLiveRoomInfo> list) {
        JSONArray res = new JSONArray();
        for (TRTCLiveRoomDef.TRTCLiveRoomInfo info : list) {
            JSONObject item = new JSONObject();
            item.put("roomId", info.roomId);
            item.put("roomName", info.roomName);
            item.put("coverUrl", info.coverUrl);
            item.put("ownerId", info.ownerId);
            item.put("memberCount", info.memberCount);
            res.add(item);
        }
        return res;
    }

    public JSONObject jsLiveUserInfo(TRTCLiveRoomDef.TRTCLiveUserInfo info) {
        JSONObject res = new JSONObject();
        res.put("userId", info.userId);
        res.put("userName", info.userName);
        res.put("avatarUrl", info.avatarUrl);
        return res;
    }

    public JSONArray jsLiveUserInfoList(List<TRTCLiveRoomDef.TRTCLiveUserInfo> list) {
        JSONArray res = new JSONArray();
        for (TRTCLiveRoomDef.TRTCLiveUserInfo info : list) {
            res.add(this.jsLiveUserInfo(info));
        }
        return res;
    }
}
