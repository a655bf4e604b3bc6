package com.garviren.tencentimpro.model.meeting;

import com.tencent.trtc.TRTCCloudDef;

import java.util.List;

/**
 * The meeting's events, on the main thread. The members are the other users seen in the meeting's
 * TRTC room.
 */
public interface TRTCMeetingDelegate {

    /** An error the TRTC engine reports. */
    void onError(int errorCode, String errorMsg);

    /** Another member dismissed the meeting; this device has already left its room. */
    void onRoomDestroy(String roomId);

    /**
     * The network quality of the local user and of each remote member, as the TRTC engine reports
     * them.
     */
    void onNetworkQuality(TRTCCloudDef.TRTCQuality localQuality, List<TRTCCloudDef.TRTCQuality> remoteQuality);

    /** While audio evaluation is on: each user's volume, 0..100, the local user's under its own id. */
    void onUserVolumeUpdate(String userId, int volume);

    void onUserEnterRoom(String userId);

    void onUserLeaveRoom(String userId);

    void onUserVideoAvailable(String userId, boolean available);

    void onUserAudioAvailable(String userId, boolean available);

    /**
     * userInfo names the member who sent the room text message.
     */
    void onRecvRoomTextMsg(String message, TRTCMeetingDef.UserInfo userInfo);

    void onRecvRoomCustomMsg(String cmd, String message, TRTCMeetingDef.UserInfo userInfo);

    void onScreenCaptureStarted();

    void onScreenCapturePaused();

    void onScreenCaptureResumed();

    /**
     * reason is the value the engine gives for why capture stopped.
     */
    void onScreenCaptureStopped(int reason);
}
