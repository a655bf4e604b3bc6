package com.garviren.tencentimpro.model.voiceRoom;

import com.tencent.trtc.TRTCCloudDef;

import java.util.List;

/**
 * The voice room's events, on the main looper.
 */
public interface TRTCVoiceRoomDelegate {

    /**
     * Errors the room reports outside any call's callback.
     */
    void onError(int errorCode, String message);

    void onWarning(int warningCode, String message);

    void onDebugLog(String message);

    /** The owner destroyed the room this user was in. */
    void onRoomDestroy(String roomId);

    void onRoomInfoChange(TRTCVoiceRoomDef.RoomInfo roomInfo);

    /** The seats after any change of them. */
    void onSeatListChange(List<TRTCVoiceRoomDef.SeatInfo> seatInfoList);

    /**
     * Seat index was taken by the given user.
     */
    void onAnchorEnterSeat(int index, TRTCVoiceRoomDef.UserInfo userInfo);

    void onAnchorLeaveSeat(int index, TRTCVoiceRoomDef.UserInfo userInfo);

    /**
     * Seat index was muted (true) or unmuted. This is per seat, unlike onUserMicrophoneMute, which
     * is per user.
     */
    void onSeatMute(int index, boolean isMute);

    /** A user's audio in the room stopped (mute true) or started. */
    void onUserMicrophoneMute(String userId, boolean mute);

    /**
     * Seat index was closed (true) or reopened.
     */
    void onSeatClose(int index, boolean isClose);

    void onAudienceEnter(TRTCVoiceRoomDef.UserInfo userInfo);

    void onAudienceExit(TRTCVoiceRoomDef.UserInfo userInfo);

    void onUserVolumeUpdate(List<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume);

    void onRecvRoomTextMsg(String message, TRTCVoiceRoomDef.UserInfo userInfo);

    void onRecvRoomCustomMsg(String cmd, String message, TRTCVoiceRoomDef.UserInfo userInfo);

    /**
     * The id given here is the one later named by onInviteeAccepted, onInviteeRejected and
     * onInvitationCancelled.
     */
    void onReceiveNewInvitation(String id, String inviter, String cmd, String content);

    void onInviteeAccepted(String id, String invitee);

    void onInviteeRejected(String id, String invitee);

    /** To the invitee (named by invitee): the inviter cancelled invitation id. */
    void onInvitationCancelled(String id, String invitee);
}
