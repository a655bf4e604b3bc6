// Stand-in for Tencent TRTC's engine listener (com.tencent.trtc.TRTCCloudListener): what TRTCCloud
// reports, always later on the main looper, on the device the listener's engine belongs to.
package com.tencent.trtc;

import android.os.Bundle;

import java.util.ArrayList;

public abstract class TRTCCloudListener {

    /** Own enterRoom: elapsed ms (> 0) on success, a negative error code on failure. */
    public void onEnterRoom(long result) {
    }

    /** Own exitRoom; reason 0. */
    public void onExitRoom(int reason) {
    }

    public void onSwitchRole(int errCode, String errMsg) {
    }

    public void onError(int errCode, String errMsg, Bundle extraInfo) {
    }

    public void onWarning(int warningCode, String warningMsg, Bundle extraInfo) {
    }

    /** An anchor of the room (or of a connected room) became visible. */
    public void onRemoteUserEnterRoom(String userId) {
    }

    /** reason: 0 the user left the room, 1 it is still in a room but no longer seen (audience, connection ended). */
    public void onRemoteUserLeaveRoom(String userId, int reason) {
    }

    public void onUserVideoAvailable(String userId, boolean available) {
    }

    public void onUserAudioAvailable(String userId, boolean available) {
    }

    /**
     * Each interval of enableAudioVolumeEvaluation while in a room: the local user first (under its
     * own userId), then every anchor it sees, 0..100; totalVolume is the loudest of those anchors.
     */
    public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {
    }

    public void onScreenCaptureStarted() {
    }

    public void onScreenCapturePaused(int reason) {
    }

    public void onScreenCaptureResumed(int reason) {
    }

    public void onScreenCaptureStopped(int reason) {
    }

    public void onConnectOtherRoom(String userId, int errCode, String errMsg) {
    }

    public void onDisConnectOtherRoom(int errCode, String errMsg) {
    }
}
