/*
 * Converts voice room SDK records (rooms, seats, users, per-user volumes) into fastjson objects
 * for JS, and maps seat statuses both ways through SEAT_STATUS. hyStatus takes a JS number to an
 * SDK status through the inherited pick, while jsSeatInfoList searches the same table for the
 * reverse. Inserting or reordering entries therefore changes the numbers in both directions at
 * once. Each list conversion keeps its input's order.
 */
package com.garviren.tencentimpro;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garviren.tencentimpro.model.voiceRoom.TRTCVoiceRoomDef;
import com.tencent.trtc.TRTCCloudDef;

import java.util.List;

/**
 * The voice room's conversions: its rooms, seats, users and volumes as JSON, and the JS seat status
 * (README, "JS numbering: voice room"); the TRTC settings are RYTrtcCallingDataModel's.
 */
public class RYTrtcVoiceRoomDataModel extends RYTrtcCallingDataModel {

    private static RYTrtcVoiceRoomDataModel instance;

    // The seat statuses in the order of their JS numbers.
    private static final int[] SEAT_STATUS = {
            TRTCVoiceRoomDef.SeatInfo.STATUS_UNUSED,
            TRTCVoiceRoomDef.SeatInfo.STATUS_USED,
            TRTCVoiceRoomDef.SeatInfo.STATUS_CLOSE};

    /**
     * Being synchronized, concurrent first calls still yield one shared instance.
     */
    public static synchronized RYTrtcVoiceRoomDataModel getInstance() {
        if (instance == null) {
            instance = new RYTrtcVoiceRoomDataModel();
        }
        return instance;
    }

    /** A number outside the table gives a free seat. */
    public int hyStatus(int status) {
        return pick(status, SEAT_STATUS, TRTCVoiceRoomDef.SeatInfo.STATUS_UNUSED);
    }

    public JSONObject jsRoomInfo(TRTCVoiceRoomDef.RoomInfo roomInfo) {
        JSONObject res = new JSONObject();
        res.put("roomId", roomInfo.roomId);
        res.put("roomName", roomInfo.roomName);
        res.put("coverUrl", roomInfo.coverUrl);
        res.put("ownerId", roomInfo.ownerId);
        res.put("needRequest", roomInfo.needRequest);
        res.put("memberCount", roomInfo.memberCount);
        return res;
    }

    /**
     * Delegates to jsRoomInfo for each room, so the list and single forms share the same six keys.
     */
    public JSONArray jsRoomInfoList(List<TRTCVoiceRoomDef.RoomInfo> roomInfoList) {
        JSONArray res = new JSONArray();
        for (TRTCVoiceRoomDef.RoomInfo roomInfo : roomInfoList) {
            res.add(this.jsRoomInfo(roomInfo));
        }
        return res;
    }

    /** A status outside the table reaches JS as -1. */
    public JSONArray jsSeatInfoList(List<TRTCVoiceRoomDef.SeatInfo> seatInfoList) {
        JSONArray res = new JSONArray();
        for (TRTCVoiceRoomDef.SeatInfo seatInfo : seatInfoList) {
            // For a seat whose status equals STATUS_USED, only index 1 matches, so JS receives 1.
            int status = -1;
            // The scan has no break and always walks all three entries; with distinct constants at
            // most one of them can match.
            for (int i = 0; i < SEAT_STATUS.length; i++) {
                if (SEAT_STATUS[i] == seatInfo.status) {
                    status = i;
                }
            }
            JSONObject item = new JSONObject();
            item.put("status", status);
            item.put("mute", seatInfo.mute);
            item.put("userId", seatInfo.userId);
            res.add(item);
        }
        return res;
    }

    /**
     * Uses userAvatar as the key, unlike the live room model, which uses avatarUrl.
     */
    public JSONObject jsUserInfo(TRTCVoiceRoomDef.UserInfo userInfo) {
        JSONObject res = new JSONObject();
        res.put("userId", userInfo.userId);
        res.put("userName", userInfo.userName);
        res.put("userAvatar", userInfo.userAvatar);
        return res;
    }

    public JSONArray jsUserInfoList(List<TRTCVoiceRoomDef.UserInfo> userInfoList) {
        JSONArray res = new JSONArray();
        for (TRTCVoiceRoomDef.UserInfo userInfo : userInfoList) {
            res.add(this.jsUserInfo(userInfo));
        }
        return res;
    }

    /**
     * The volume is copied as the SDK reports it, without scaling. An empty list gives an empty
     * array.
     */
    public JSONArray jsVolumeInfoList(List<TRTCCloudDef.TRTCVolumeInfo> volumeInfoList) {
        JSONArray res = new JSONArray();
        for (TRTCCloudDef.TRTCVolumeInfo volumeInfo : volumeInfoList) {
            JSONObject item = new JSONObject();
            item.put("userId", volumeInfo.userId);
            item.put("volume", volumeInfo.volume);
            res.add(item);
        }
        return res;
    }
}
