package com.garviren.tencentimpro.model.liveRoom;

import java.util.List;

/**
 * The live room's answers: code 0 on success, otherwise the SDK's code and text (for a link-mic or
 * PK request also the refusal or the timeout).
 */
public class TRTCLiveRoomCallback {

    public interface ActionCallback {
        void onCallback(int code, String msg);
    }

    /**
     * On a non-zero code the list is null.
     */
    public interface RoomInfoCallback {
        void onCallback(int code, String msg, List<TRTCLiveRoomDef.TRTCLiveRoomInfo> list);
    }

    /**
     * On a non-zero code the list is null.
     */
    public interface UserListCallback {
        void onCallback(int code, String msg, List<TRTCLiveRoomDef.TRTCLiveUserInfo> list);
    }
}
