package com.garviren.tencentimpro.model.calling;

import java.util.List;
import java.util.Map;

/**
 * What a call reports. Caller's side: onReject, onNoResp, onLineBusy; callee's side: onInvited,
 * onCallingCancel, onCallingTimeout; both: the users in the call and their media, and onCallEnd
 * once the last other user has left (or, for the caller, nobody is left to answer).
 */
public interface TRTCCallingDelegate {

    /**
     * Gets both IM signaling failures and TRTC room errors.
     */
    void onError(int code, String msg);

    /**
     * isFromGroup is true only when the invitation names a non-empty group. userIdList lists all
     * the invitees.
     */
    void onInvited(String sponsor, List<String> userIdList, boolean isFromGroup, int callType);

    void onReject(String userId);

    void onNoResp(String userId);

    void onLineBusy(String userId);

    void onCallingCancel();

    void onCallingTimeout();

    void onUserEnter(String userId);

    void onUserLeave(String userId);

    void onCallEnd();

    void onUserVideoAvailable(String userId, boolean available);

    void onUserAudioAvailable(String userId, boolean available);

    /** userId to volume 0..100, the local user included. */
    void onUserVoiceVolume(Map<String, Integer> volumeMap);
}
