/*
 * Converts meeting member records into fastjson objects for JS, and turns JS numbers for fill
 * mode, rotation and mirror type into TRTC SDK constants. Each hy method hands the inherited pick
 * three things: the JS number, a table of SDK constants, and the table's first entry as the last
 * argument.
 */
package com.garviren.tencentimpro;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garviren.tencentimpro.model.meeting.TRTCMeetingDef;
import com.tencent.trtc.TRTCCloudDef;

import java.util.List;

/**
 * The meeting's conversions: its members as JSON, and the JS numbers only the meeting takes (README,
 * "JS numbering: meeting"); the shared TRTC ones are RYTrtcCallingDataModel's.
 */
public class RYTrtcMeetingDataModel extends RYTrtcCallingDataModel {

    private static RYTrtcMeetingDataModel instance;

    public static RYTrtcMeetingDataModel getInstance() {
        if (instance == null) {
            instance = new RYTrtcMeetingDataModel();
        }
        return instance;
    }

    public JSONObject jsUserInfo(TRTCMeetingDef.UserInfo info) {
        JSONObject res = new JSONObject();
        res.put("userId", info.userId);
        res.put("userName", info.userName);
        res.put("userAvatar", info.userAvatar);
        res.put("isVideoAvailable", info.isVideoAvailable);
        res.put("isAudioAvailable", info.isAudioAvailable);
        return res;
    }

    /**
     * Builds one object per member in list order through jsUserInfo, so the list and single forms
     * carry the same five keys.
     */
    public JSONArray jsUserInfoList(List<TRTCMeetingDef.UserInfo> infoList) {
        JSONArray res = new JSONArray();
        for (TRTCMeetingDef.UserInfo info : infoList) {
            res.add(this.jsUserInfo(info));
        }
        return res;
    }

    public int hyVideoFillMode(int mode) {
        // The table lists FILL before FIT, and FILL is passed again as the last argument.
        return pick(mode, new int[] {TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FILL, TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FIT},
                TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FILL);
    }

    public int hyVideoRotation(int rotation) {
        // Four rotations in ascending order of degrees, 0 through 270, with ROTATION_0 also passed
        // as the last argument.
        return pick(rotation, new int[] {TRTCCloudDef.TRTC_VIDEO_ROTATION_0, TRTCCloudDef.TRTC_VIDEO_ROTATION_90,
                TRTCCloudDef.TRTC_VIDEO_ROTATION_180, TRTCCloudDef.TRTC_VIDEO_ROTATION_270}, TRTCCloudDef.TRTC_VIDEO_ROTATION_0);
    }

    public int hyVideoMirrorType(int type) {
        // Three entries, AUTO, ENABLE, DISABLE, with AUTO repeated as the last argument.
        return pick(type, new int[] {TRTCCloudDef.TRTC_VIDEO_MIRROR_TYPE_AUTO, TRTCCloudDef.TRTC_VIDEO_MIRROR_TYPE_ENABLE,
                TRTCCloudDef.TRTC_VIDEO_MIRROR_TYPE_DISABLE}, TRTCCloudDef.TRTC_VIDEO_MIRROR_TYPE_AUTO);
    }
}
