package com.garviren.tencentimpro.model.voiceRoom;

import java.util.List;

/**
 * The voice room's answers: code 0 on success, otherwise the SDK's code and text (or
 * TRTCVoiceRoom.ERR_ROOM for a refusal of the room's own rules).
 */
public class TRTCVoiceRoomCallback {

    public interface ActionCallback {
        void onCallback(int code, String msg);
    }

    public interface RoomInfoCallback {
        /**
         * Same code and text rules as ActionCallback, with the room infos found.
         */
        void onCallback(int code, String msg, List<TRTCVoiceRoomDef.RoomInfo> list);
    }

    public interface UserListCallback {
        /**
         * Same code and text rules as ActionCallback, with the users found.
         */
        void onCallback(int code, String msg, List<TRTCVoiceRoomDef.UserInfo> list);
    }
}
