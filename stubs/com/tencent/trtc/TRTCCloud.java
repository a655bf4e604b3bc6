// Stand-in for Tencent TRTC's engine (com.tencent.trtc.TRTCCloud) with its camera, microphone,
// renderer and cloud, all in-process: one engine per device (the current one when sharedInstance
// is called). A room is named by strRoomId, or by roomId when strRoomId is empty. Anchors publish
// what their camera (or running screen capture) and microphone give, unless muted; audience users
// are seen by nobody. After every change each engine in a room is told, through its listener and
// on its own device, which anchors it now sees (its room's, and through a cross-room connection the
// other room's anchor) and whether their video and audio are available. Volumes are the capture
// volume (at most 100) of a running, unmuted microphone, otherwise 0. An anchor's stream relayed to
// the CDN (startPublishing) is there until it stops it or leaves the room.
package com.tencent.trtc;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tencent.cloud.Device;
import com.tencent.liteav.audio.TXAudioEffectManager;
import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import static com.tencent.trtc.TRTCCloudDef.*;

public class TRTCCloud {

    private static final Map<String, TRTCCloud> sClouds = new LinkedHashMap<>();
    // The CDN: each stream id to the engine that relays its user's stream under it.
    private static final Map<String, TRTCCloud> sStreams = new HashMap<>();

    private final String mDevice;
    private final TXBeautyManager mBeautyManager = new TXBeautyManager();
    private final TXAudioEffectManager mAudioEffectManager;
    private TRTCCloudListener mListener;

    private String mUserId;
    private String mRoom;
    private int mRole;
    private TRTCCloud mPeer;
    // What this engine's listener was told: the anchors it sees, with {video, audio} available.
    private final Map<String, boolean[]> mSeen = new LinkedHashMap<>();
    // Counts the rooms left: an event about a room's users is dropped once its engine has left it.
    private int mLeft;

    private boolean mCamera;
    private boolean mFrontCamera;
    private TXCloudVideoView mLocalView;
    private boolean mMicrophone;
    private boolean mAudioMuted;
    private int mAudioQuality = TRTC_AUDIO_QUALITY_DEFAULT;
    private int mCaptureVolume = 100;
    private int mPlayoutVolume = 100;
    private int mAudioRoute = TRTC_AUDIO_ROUTE_SPEAKER;
    private int mMirror = TRTC_VIDEO_MIRROR_TYPE_AUTO;
    private TRTCVideoEncParam mEncParam = new TRTCVideoEncParam();
    private TRTCVideoEncParam mScreenEncParam;
    private int mScreenStreamType;
    private int mScreen; // 0 off, 1 capturing, 2 paused
    private String mRecording;
    private int mVolumeGen;

    private final Map<String, TXCloudVideoView> mRemoteViews = new HashMap<>();
    private final Map<String, Integer> mFillModes = new HashMap<>();
    private final Map<String, Integer> mRotations = new HashMap<>();
    private final Set<String> mMutedAudio = new HashSet<>();
    private final Set<String> mMutedVideo = new HashSet<>();
    private boolean mAllAudioMuted;

    private TRTCCloud(String device) {
        mDevice = device;
        mAudioEffectManager = new TXAudioEffectManager(this, device);
    }

    /**
     * One engine per Device.current() rather than one per process as in TRTC; the context is
     * ignored.
     */
    public static TRTCCloud sharedInstance(Context context) {
        TRTCCloud cloud = sClouds.get(Device.current());
        if (cloud == null) {
            cloud = new TRTCCloud(Device.current());
            sClouds.put(cloud.mDevice, cloud);
        }
        return cloud;
    }

    /** Drops the current device's engine; if it was in a room, the others see it leave. */
    public static void destroySharedInstance() {
        TRTCCloud cloud = sClouds.remove(Device.current());
        if (cloud != null) {
            cloud.mListener = null;
            cloud.mVolumeGen++;
            cloud.leave();
        }
    }

    public void setListener(TRTCCloudListener listener) {
        mListener = listener;
    }

    /** Leaves the current room first, if any. The scene decides whether params.role counts. */
    public void enterRoom(TRTCParams params, int scene) {
        // sdkAppId and userSig are never checked here, while TRTC verifies them with its servers
        // before entry.
        String room = params.strRoomId != null && !params.strRoomId.isEmpty() ? params.strRoomId
                : params.roomId != 0 ? String.valueOf(params.roomId) : null;
        if (params.userId == null || params.userId.isEmpty() || room == null) {
            report(l -> l.onError(ERR_ENTER_ROOM_PARAM, "enterRoom needs a userId and a room", new Bundle()));
            report(l -> l.onEnterRoom(ERR_ENTER_ROOM_PARAM));
            return;
        }
        leave();
        final long begin = SystemClock.uptimeMillis();
        mUserId = params.userId;
        mRoom = room;
        boolean live = scene == TRTC_APP_SCENE_LIVE || scene == TRTC_APP_SCENE_VOICE_CHATROOM;
        mRole = live ? params.role : TRTCRoleAnchor;
        report(l -> l.onEnterRoom(Math.max(1, SystemClock.uptimeMillis() - begin)));
        sync();
    }

    /** onExitRoom(0) when it was in a room. Camera, microphone and their settings stay. */
    public void exitRoom() {
        if (mRoom != null) {
            leave();
            report(l -> l.onExitRoom(0));
        }
    }

    public void switchRole(int role) {
        if (mRoom == null) {
            report(l -> l.onSwitchRole(ERR_NOT_IN_ROOM, "not in a room"));
            return;
        }
        mRole = role;
        if (role != TRTCRoleAnchor) {
            unlink();
        }
        report(l -> l.onSwitchRole(0, ""));
        sync();
    }

    public void startLocalPreview(boolean frontCamera, TXCloudVideoView view) {
        // No camera is opened and the view gets no frames, unlike TRTC.
        mCamera = true;
        mFrontCamera = frontCamera;
        mLocalView = view;
        sync();
    }

    public void stopLocalPreview() {
        mCamera = false;
        mLocalView = null;
        sync();
    }

    public void switchCamera() {
        // Only flips a flag; no physical camera is switched.
        mFrontCamera = !mFrontCamera;
    }

    public void startLocalAudio(int quality) {
        mMicrophone = true;
        mAudioQuality = quality;
        if (mRoom != null && mRole != TRTCRoleAnchor) {
            report(l -> l.onWarning(WARNING_AUDIENCE_AUDIO, "audience audio is not sent up", new Bundle()));
        }
        sync();
    }

    public void stopLocalAudio() {
        mMicrophone = false;
        sync();
    }

    public void muteLocalAudio(boolean mute) {
        mAudioMuted = mute;
        sync();
    }

    public void startRemoteView(String userId, int streamType, TXCloudVideoView view) {
        // Views are only stored; unlike TRTC, no remote video is ever rendered.
        mRemoteViews.put(userId + "/" + streamType, view);
    }

    public void stopRemoteView(String userId, int streamType) {
        mRemoteViews.remove(userId + "/" + streamType);
    }

    public void muteRemoteAudio(String userId, boolean mute) {
        if (mute) {
            mMutedAudio.add(userId);
        } else {
            mMutedAudio.remove(userId);
        }
    }

    public void muteAllRemoteAudio(boolean mute) {
        mAllAudioMuted = mute;
    }

    public void muteRemoteVideoStream(String userId, boolean mute) {
        if (mute) {
            mMutedVideo.add(userId);
        } else {
            mMutedVideo.remove(userId);
        }
    }

    public void setRemoteViewFillMode(String userId, int mode) {
        mFillModes.put(userId, mode);
    }

    public void setRemoteViewRotation(String userId, int rotation) {
        mRotations.put(userId, rotation);
    }

    /**
     * Only stored, as are the encoder parameters, audio route and playout volume below; TRTC
     * applies them to capture and output.
     */
    public void setLocalViewMirror(int mirrorType) {
        mMirror = mirrorType;
    }

    public void setVideoEncoderParam(TRTCVideoEncParam param) {
        mEncParam = param;
    }

    public void setAudioRoute(int route) {
        mAudioRoute = route;
    }

    public void setAudioCaptureVolume(int volume) {
        mCaptureVolume = volume;
    }

    public void setAudioPlayoutVolume(int volume) {
        mPlayoutVolume = volume;
    }

    /** Every intervalMs, while in a room: onUserVoiceVolume; 0 stops. */
    public void enableAudioVolumeEvaluation(int intervalMs) {
        int gen = ++mVolumeGen;
        if (intervalMs > 0) {
            evaluate(gen, intervalMs);
        }
    }

    /** 0, -1 when already recording, -2 when the file cannot be created. */
    public int startAudioRecording(TRTCAudioRecordingParams params) {
        if (mRecording != null) {
            return -1;
        }
        try {
            // Only an empty file is created; TRTC writes the recorded audio into it.
            new FileOutputStream(params.filePath).close();
        } catch (IOException e) {
            return -2;
        }
        mRecording = params.filePath;
        return 0;
    }

    public void stopAudioRecording() {
        mRecording = null;
    }

    /** While capturing and not paused, the screen gives the user's video. */
    public void startScreenCapture(int streamType, TRTCVideoEncParam encParam, TRTCScreenShareParams shareParams) {
        mScreenStreamType = streamType;
        mScreenEncParam = encParam;
        if (mScreen == 0) {
            mScreen = 1;
            report(l -> l.onScreenCaptureStarted());
            sync();
        }
    }

    public void pauseScreenCapture() {
        if (mScreen == 1) {
            mScreen = 2;
            report(l -> l.onScreenCapturePaused(0));
            sync();
        }
    }

    public void resumeScreenCapture() {
        if (mScreen == 2) {
            mScreen = 1;
            report(l -> l.onScreenCaptureResumed(0));
            sync();
        }
    }

    public void stopScreenCapture() {
        if (mScreen != 0) {
            mScreen = 0;
            report(l -> l.onScreenCaptureStopped(0));
            sync();
        }
    }

    /** param: {"roomId": ..., "userId": ...}, an anchor in that room; one connection at a time. */
    public void connectOtherRoom(String param) {
        JSONObject json = JSON.parseObject(param);
        final String userId = json.getString("userId");
        String room = json.getString("roomId");
        TRTCCloud target = null;
        for (TRTCCloud other : sClouds.values()) {
            if (other != this && other.mRoom != null && other.mRoom.equals(room)
                    && other.mUserId.equals(userId) && other.mRole == TRTCRoleAnchor) {
                target = other;
            }
        }
        final int err;
        final String msg;
        if (mRoom == null) {
            err = ERR_NOT_IN_ROOM;
            msg = "not in a room";
        } else if (mRole != TRTCRoleAnchor) {
            err = ERR_NOT_ANCHOR;
            msg = "only an anchor can connect to another room";
        } else if (target == null || target.mPeer != null || mPeer != null) {
            err = ERR_NO_SUCH_ANCHOR;
            msg = target == null ? "no such anchor in that room" : "already connected";
        } else {
            err = 0;
            msg = "";
            mPeer = target;
            target.mPeer = this;
        }
        report(l -> l.onConnectOtherRoom(userId, err, msg));
        sync();
    }

    public void disconnectOtherRoom() {
        if (mPeer == null) {
            report(l -> l.onDisConnectOtherRoom(ERR_NOT_CONNECTED, "not connected"));
            return;
        }
        unlink();
        report(l -> l.onDisConnectOtherRoom(0, ""));
        sync();
    }

    /** Relays this user's stream to the CDN under streamId, while it publishes in its room. */
    public void startPublishing(String streamId, int streamType) {
        stopPublishing();
        sStreams.put(streamId, this);
    }

    public void stopPublishing() {
        sStreams.values().remove(this);
    }

    /** The stand-in's own, the CDN's side for the player stand-in: whether an anchor relays that stream. */
    public static boolean isRelayed(String streamId) {
        TRTCCloud cloud = sStreams.get(streamId);
        return cloud != null && cloud.mRoom != null && cloud.mRole == TRTCRoleAnchor;
    }

    public TXBeautyManager getBeautyManager() {
        return mBeautyManager;
    }

    public TXAudioEffectManager getAudioEffectManager() {
        return mAudioEffectManager;
    }

    private void leave() {
        if (mRoom != null) {
            unlink();
            stopPublishing();
            mRoom = null;
            mLeft++;
            mSeen.clear();
            sync();
        }
    }

    private void unlink() {
        if (mPeer != null) {
            mPeer.mPeer = null;
            mPeer = null;
        }
    }

    private boolean publishesTo(String room) {
        return mRoom != null && mRole == TRTCRoleAnchor
                && (mRoom.equals(room) || mPeer != null && room.equals(mPeer.mRoom));
    }

    private boolean videoOn() {
        return mCamera || mScreen == 1;
    }

    private int volume() {
        return mMicrophone && !mAudioMuted ? Math.min(100, mCaptureVolume) : 0;
    }

    private static void sync() {
        for (TRTCCloud cloud : sClouds.values()) {
            cloud.refresh();
        }
    }

    /** Tells the listener how what it sees differs from what it was told. */
    private void refresh() {
        Map<String, boolean[]> now = new LinkedHashMap<>();
        for (TRTCCloud other : sClouds.values()) {
            if (mRoom != null && other != this && other.publishesTo(mRoom)) {
                now.put(other.mUserId, new boolean[] {other.videoOn(), other.mMicrophone && !other.mAudioMuted});
            }
        }
        for (Iterator<Map.Entry<String, boolean[]>> it = mSeen.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, boolean[]> seen = it.next();
            final String userId = seen.getKey();
            if (!now.containsKey(userId)) {
                update(userId, seen.getValue(), new boolean[2]);
                // Reason 1 here means still in a room; in TRTC, 1 is a timeout and 2 a kick-out.
                final int reason = inRoom(userId) ? 1 : 0;
                reportRoom(l -> l.onRemoteUserLeaveRoom(userId, reason));
                it.remove();
            }
        }
        for (Map.Entry<String, boolean[]> entry : now.entrySet()) {
            final String userId = entry.getKey();
            if (!mSeen.containsKey(userId)) {
                mSeen.put(userId, new boolean[2]);
                reportRoom(l -> l.onRemoteUserEnterRoom(userId));
            }
            update(userId, mSeen.get(userId), entry.getValue());
        }
    }

    private void update(final String userId, boolean[] seen, boolean[] now) {
        final boolean video = now[0];
        final boolean audio = now[1];
        if (seen[0] != video) {
            reportRoom(l -> l.onUserVideoAvailable(userId, video));
        }
        if (seen[1] != audio) {
            reportRoom(l -> l.onUserAudioAvailable(userId, audio));
        }
        seen[0] = video;
        seen[1] = audio;
    }

    private static boolean inRoom(String userId) {
        for (TRTCCloud cloud : sClouds.values()) {
            if (cloud.mRoom != null && userId.equals(cloud.mUserId)) {
                return true;
            }
        }
        return false;
    }

    private void evaluate(final int gen, final int intervalMs) {
        Device.postDelayed(mDevice, () -> {
            if (gen != mVolumeGen) {
                return;
            }
            if (mRoom != null && mListener != null) {
                ArrayList<TRTCVolumeInfo> volumes = new ArrayList<>();
                volumes.add(volumeInfo(mUserId, volume()));
                int total = 0;
                for (TRTCCloud other : sClouds.values()) {
                    if (other != this && other.publishesTo(mRoom)) {
                        boolean muted = mAllAudioMuted || mMutedAudio.contains(other.mUserId);
                        TRTCVolumeInfo info = volumeInfo(other.mUserId, muted ? 0 : other.volume());
                        volumes.add(info);
                        total = Math.max(total, info.volume);
                    }
                }
                mListener.onUserVoiceVolume(volumes, total);
            }
            evaluate(gen, intervalMs);
        }, intervalMs);
    }

    private static TRTCVolumeInfo volumeInfo(String userId, int volume) {
        TRTCVolumeInfo info = new TRTCVolumeInfo();
        info.userId = userId;
        info.volume = volume;
        return info;
    }

    /** report, for an event about the users of the room this engine is in now. */
    private void reportRoom(final Consumer<TRTCCloudListener> event) {
        final int left = mLeft;
        report(l -> {
            if (left == mLeft) {
                event.accept(l);
            }
        });
    }

    private void report(final Consumer<TRTCCloudListener> event) {
        Device.post(mDevice, () -> {
            if (mListener != null) {
                event.accept(mListener);
            }
        });
    }
}
