/*
 * Joins the IM side and the TRTC engine into one meeting session. login stores the app id, user id
 * and signature that enterRoom later puts into the engine's room parameters, so it must run before
 * creating or entering a meeting. Creating or entering first does the IM group step and only on
 * its success enters the engine room; the caller's callback is held in mEnterCallback until the
 * engine's onEnterRoom answers. Engine events keep mMembers current and, like the IM group and
 * message events filtered by mRoomId, reach the delegate through report. Leaving, destroying,
 * group dismissal and destroySharedInstance all go through exit, which clears the room id and
 * member map.
 */
package com.garviren.tencentimpro.model.meeting;

import android.content.Context;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMGroupListener;
import com.tencent.imsdk.v2.V2TIMGroupMemberInfo;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMSimpleMsgListener;
import com.tencent.imsdk.v2.V2TIMUserFullInfo;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * A meeting over the IM and TRTC SDKs, one per process. A meeting is an IM group of type "Meeting"
 * and a TRTC room (video-call scene: everyone publishes), both with the meeting's id. The members
 * are the other users seen in the room, with the video and audio the engine reports for them and
 * the names and avatars of their IM profiles. Room messages are group messages; a custom one is the
 * UTF-8 JSON {"cmd", "message"}.
 *
 * The live-broadcasting URL is the CDN stream of the local user in the meeting's room, relayed under
 * the app's play domain: PLAY_DOMAIN + sdkAppId_roomId_userId_main + ".flv"; "" outside a meeting.
 */
public class TRTCMeeting {

    private static final String PLAY_DOMAIN = "http://liveplay.example.com/live/";
    /**
     * Passed to createGroup as the group type; the group's id and name are both the room id as a
     * string.
     */
    private static final String GROUP_TYPE = "Meeting";
    /**
     * Handed to enableAudioVolumeEvaluation as the report interval; passing 0 there turns the
     * reports off.
     */
    private static final int VOLUME_INTERVAL_MS = 300;

    /**
     * Set by the first sharedInstance call and cleared by destroySharedInstance.
     */
    private static TRTCMeeting sInstance;

    private final Context mContext;
    private final V2TIMManager mTIMManager;
    private final TRTCCloud mTRTCCloud;
    private TRTCMeetingDelegate mDelegate;

    /**
     * Kept from login because enterRoom builds its TRTCParams from these three fields and
     * getLiveBroadcastingURL uses the app id and user id.
     */
    private int mSdkAppId;
    private String mUserId;
    private String mUserSig;
    /**
     * The meeting's id as a string while in a meeting, null otherwise; it filters IM events, is
     * the target of room messages, guards exitRoom in exit and decides whether a URL is built.
     */
    private String mRoomId;
    /**
     * Set by enterRoom and taken once by onEnterRoom, so each enter request gets one answer.
     */
    private TRTCMeetingCallback.ActionCallback mEnterCallback;
    /**
     * Only remote users are added here, by onRemoteUserEnterRoom; insertion order is kept, so ids
     * reach the profile lookup in the order users entered.
     */
    private final Map<String, TRTCMeetingDef.UserInfo> mMembers = new LinkedHashMap<>();

    /**
     * Records the side chosen in startCameraPreview because the engine's switchCamera only
     * toggles.
     */
    private boolean mFrontCamera;
    /**
     * True between startMicrophone and stopMicrophone, so setAudioQuality knows whether to restart
     * capture.
     */
    private boolean mMicrophone;
    private int mAudioQuality = TRTCCloudDef.TRTC_AUDIO_QUALITY_DEFAULT;
    /**
     * One shared parameter object: each setter changes one field and resends it all, so setting
     * the fps keeps an earlier resolution and bitrate.
     */
    private final TRTCCloudDef.TRTCVideoEncParam mEncParam = new TRTCCloudDef.TRTCVideoEncParam();

    /**
     * Installed on the engine by enterRoom.
     */
    private final TRTCCloudListener mTRTCListener = new TRTCCloudListener() {
        @Override
        public void onEnterRoom(long result) {
            TRTCMeetingCallback.ActionCallback callback = mEnterCallback;
            // Cleared before answering so the callback field no longer refers to a finished
            // request.
            mEnterCallback = null;
            // A positive result means the room was entered; otherwise the result is the error code
            // passed on, and mRoomId is reset so messages are no longer matched and the URL is
            // empty.
            if (result > 0) {
                callback.onCallback(0, "");
            } else {
                mRoomId = null;
                callback.onCallback((int) result, "enter room failed");
            }
        }

        @Override
        public void onError(int errCode, String errMsg, Bundle extraInfo) {
            report(d -> d.onError(errCode, errMsg));
        }

        @Override
        public void onRemoteUserEnterRoom(String userId) {
            // A fresh entry with only the id; a user who re-enters starts again with both
            // availability flags at their defaults, and the name and avatar are filled by userInfo
            // later.
            TRTCMeetingDef.UserInfo info = new TRTCMeetingDef.UserInfo();
            info.userId = userId;
            mMembers.put(userId, info);
            report(d -> d.onUserEnterRoom(userId));
        }

        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            mMembers.remove(userId);
            report(d -> d.onUserLeaveRoom(userId));
        }

        @Override
        public void onUserVideoAvailable(String userId, boolean available) {
            // Kept on the member entry so UserInfo objects later returned for this user carry the
            // flag.
            mMembers.get(userId).isVideoAvailable = available;
            report(d -> d.onUserVideoAvailable(userId, available));
        }

        @Override
        public void onUserAudioAvailable(String userId, boolean available) {
            mMembers.get(userId).isAudioAvailable = available;
            report(d -> d.onUserAudioAvailable(userId, available));
        }

        @Override
        public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {
            // One delegate call per user in the batch; totalVolume is not forwarded.
            for (TRTCCloudDef.TRTCVolumeInfo info : userVolumes) {
                report(d -> d.onUserVolumeUpdate(info.userId, info.volume));
            }
        }

        @Override
        public void onScreenCaptureStarted() {
            report(TRTCMeetingDelegate::onScreenCaptureStarted);
        }

        @Override
        public void onScreenCapturePaused(int reason) {
            report(TRTCMeetingDelegate::onScreenCapturePaused);
        }

        @Override
        public void onScreenCaptureResumed(int reason) {
            report(TRTCMeetingDelegate::onScreenCaptureResumed);
        }

        @Override
        public void onScreenCaptureStopped(int reason) {
            // Of the four screen-capture events only the stop passes its reason on.
            report(d -> d.onScreenCaptureStopped(reason));
        }
    };

    private final V2TIMGroupListener mGroupListener = new V2TIMGroupListener() {
        @Override
        public void onGroupDismissed(String groupID, V2TIMGroupMemberInfo opUser) {
            // Dismissals of other groups are ignored; exit runs before the event, so the delegate
            // already sees the meeting as left.
            if (groupID.equals(mRoomId)) {
                exit();
                report(d -> d.onRoomDestroy(groupID));
            }
        }
    };

    private final V2TIMSimpleMsgListener mMsgListener = new V2TIMSimpleMsgListener() {
        @Override
        public void onRecvGroupTextMessage(String msgID, String groupID, V2TIMGroupMemberInfo sender, String text) {
            // Group text from any group other than the current meeting is dropped.
            if (groupID.equals(mRoomId)) {
                TRTCMeetingDef.UserInfo info = userInfo(sender.getUserID(), sender.getNickName(), sender.getFaceUrl());
                report(d -> d.onRecvRoomTextMsg(text, info));
            }
        }

        @Override
        public void onRecvGroupCustomMessage(String msgID, String groupID, V2TIMGroupMemberInfo sender, byte[] customData) {
            if (groupID.equals(mRoomId)) {
                // Decoded as UTF-8 JSON, the inverse of sendRoomCustomMsg; a missing key yields
                // null from getString.
                JSONObject payload = JSON.parseObject(new String(customData, StandardCharsets.UTF_8));
                TRTCMeetingDef.UserInfo info = userInfo(sender.getUserID(), sender.getNickName(), sender.getFaceUrl());
                report(d -> d.onRecvRoomCustomMsg(payload.getString("cmd"), payload.getString("message"), info));
            }
        }
    };

    /**
     * The IM listeners are registered once here for the instance's lifetime, while the engine
     * listener is set on each room entry; the context is kept for initSDK in login.
     */
    private TRTCMeeting(Context context) {
        mContext = context;
        mTIMManager = V2TIMManager.getInstance();
        mTRTCCloud = TRTCCloud.sharedInstance(context);
        mTIMManager.addGroupListener(mGroupListener);
        mTIMManager.addSimpleMsgListener(mMsgListener);
    }

    public static synchronized TRTCMeeting sharedInstance(Context context) {
        if (sInstance == null) {
            // Only the first context is used; later calls return the existing instance whatever
            // context they pass.
            sInstance = new TRTCMeeting(context);
        }
        return sInstance;
    }

    /** Leaves the meeting's room and ends the events; the next sharedInstance makes a new one. */
    public static synchronized void destroySharedInstance() {
        if (sInstance != null) {
            // Listeners and delegate are detached before exit, so nothing reaches the delegate
            // after this call.
            sInstance.mTIMManager.removeGroupListener(sInstance.mGroupListener);
            sInstance.mTIMManager.removeSimpleMsgListener(sInstance.mMsgListener);
            sInstance.mDelegate = null;
            sInstance.exit();
            sInstance = null;
        }
    }

    public void setDelegate(TRTCMeetingDelegate delegate) {
        mDelegate = delegate;
    }

    public void login(int sdkAppId, String userId, String userSig, TRTCMeetingCallback.ActionCallback callback) {
        mSdkAppId = sdkAppId;
        mUserId = userId;
        mUserSig = userSig;
        // The SDK is initialized with the app id on each login, right before the IM login that
        // uses it.
        mTIMManager.initSDK(mContext, sdkAppId);
        mTIMManager.login(userId, userSig, new Answer(callback, null));
    }

    public void logout(TRTCMeetingCallback.ActionCallback callback) {
        mTIMManager.logout(new Answer(callback, null));
    }

    /** A null name or avatar leaves that one as it is. */
    public void setSelfProfile(String userName, String avatarUrl, TRTCMeetingCallback.ActionCallback callback) {
        V2TIMUserFullInfo info = new V2TIMUserFullInfo();
        info.setNickname(userName);
        info.setFaceUrl(avatarUrl);
        mTIMManager.setSelfInfo(info, new Answer(callback, null));
    }

    /** A meeting whose room the engine refuses leaves no group behind. */
    public void createMeeting(int roomId, TRTCMeetingCallback.ActionCallback callback) {
        String groupId = String.valueOf(roomId);
        // Example for roomId 42: group "42" is created, then room 42 is entered; if onEnterRoom
        // reports -100, group "42" is dismissed without waiting for that result and the callback
        // gets (-100, "enter room failed").
        mTIMManager.createGroup(GROUP_TYPE, groupId, groupId, new Answer(callback, () -> enterRoom(roomId, (code, msg) -> {
            if (code != 0) {
                mTIMManager.dismissGroup(groupId, null);
            }
            callback.onCallback(code, msg);
        })));
    }

    /** The other members get onRoomDestroy. */
    public void destroyMeeting(int roomId, TRTCMeetingCallback.ActionCallback callback) {
        // The room is left only after the IM dismissal succeeds; if the dismissal fails the
        // callback gets the IM error and the meeting stays entered.
        mTIMManager.dismissGroup(String.valueOf(roomId), new Answer(callback, () -> {
            exit();
            callback.onCallback(0, "");
        }));
    }

    public void enterMeeting(int roomId, TRTCMeetingCallback.ActionCallback callback) {
        // Joins the group with an empty request message; the engine room is entered only once the
        // join succeeds.
        mTIMManager.joinGroup(String.valueOf(roomId), "", new Answer(callback, () -> enterRoom(roomId, callback)));
    }

    public void leaveMeeting(TRTCMeetingCallback.ActionCallback callback) {
        // Read before exit, which sets mRoomId to null.
        String groupId = mRoomId;
        exit();
        mTIMManager.quitGroup(groupId, new Answer(callback, null));
    }

    public void getUserInfoList(TRTCMeetingCallback.UserListCallback callback) {
        // A copy of the member ids; the result lists IM profiles, each passed through userInfo so
        // stored members get their names and avatars refreshed.
        userInfos(new ArrayList<>(mMembers.keySet()), callback);
    }

    /** The member of that id, or an empty list when nobody of that id is in the meeting. */
    public void getUserInfo(String userId, TRTCMeetingCallback.UserListCallback callback) {
        // Looks up the profile only when the id is a current remote member.
        userInfos(mMembers.containsKey(userId) ? Collections.singletonList(userId) : new ArrayList<>(), callback);
    }

    public void startRemoteView(String userId, TXCloudVideoView view, TRTCMeetingCallback.ActionCallback callback) {
        // Always the big (main) stream; the callback is answered right away with 0.
        mTRTCCloud.startRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, view);
        callback.onCallback(0, "");
    }

    public void stopRemoteView(String userId, TRTCMeetingCallback.ActionCallback callback) {
        mTRTCCloud.stopRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
        callback.onCallback(0, "");
    }

    public void setRemoteViewFillMode(String userId, int fillMode) {
        mTRTCCloud.setRemoteViewFillMode(userId, fillMode);
    }

    public void setRemoteViewRotation(String userId, int rotation) {
        mTRTCCloud.setRemoteViewRotation(userId, rotation);
    }

    public void muteRemoteAudio(String userId, boolean mute) {
        mTRTCCloud.muteRemoteAudio(userId, mute);
    }

    public void muteRemoteVideoStream(String userId, boolean mute) {
        mTRTCCloud.muteRemoteVideoStream(userId, mute);
    }

    public void startCameraPreview(boolean isFront, TXCloudVideoView view) {
        mFrontCamera = isFront;
        mTRTCCloud.startLocalPreview(isFront, view);
    }

    public void stopCameraPreview() {
        mTRTCCloud.stopLocalPreview();
    }

    public void switchCamera(boolean isFront) {
        // Skipped when the camera is already on the requested side, since the engine call toggles.
        if (isFront != mFrontCamera) {
            mFrontCamera = isFront;
            mTRTCCloud.switchCamera();
        }
    }

    public void setVideoResolution(int resolution) {
        mEncParam.videoResolution = resolution;
        mTRTCCloud.setVideoEncoderParam(mEncParam);
    }

    public void setVideoFps(int fps) {
        mEncParam.videoFps = fps;
        mTRTCCloud.setVideoEncoderParam(mEncParam);
    }

    public void setVideoBitrate(int bitrate) {
        mEncParam.videoBitrate = bitrate;
        mTRTCCloud.setVideoEncoderParam(mEncParam);
    }

    public void setLocalViewMirror(int type) {
        mTRTCCloud.setLocalViewMirror(type);
    }

    public void startMicrophone() {
        mMicrophone = true;
        mTRTCCloud.startLocalAudio(mAudioQuality);
    }

    public void stopMicrophone() {
        mMicrophone = false;
        mTRTCCloud.stopLocalAudio();
    }

    /** Applies at once to a running microphone, otherwise from the next startMicrophone. */
    public void setAudioQuality(int quality) {
        // Remembered for the next startMicrophone even when the microphone is off.
        mAudioQuality = quality;
        if (mMicrophone) {
            mTRTCCloud.startLocalAudio(quality);
        }
    }

    public void muteLocalAudio(boolean mute) {
        mTRTCCloud.muteLocalAudio(mute);
    }

    /** true: the speaker, false: the earpiece. */
    public void setSpeaker(boolean useSpeaker) {
        mTRTCCloud.setAudioRoute(useSpeaker ? TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER : TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE);
    }

    public void setAudioCaptureVolume(int volume) {
        mTRTCCloud.setAudioCaptureVolume(volume);
    }

    public void setAudioPlayoutVolume(int volume) {
        mTRTCCloud.setAudioPlayoutVolume(volume);
    }

    /** Records the meeting's audio into params.filePath. */
    public void startFileDumping(TRTCCloudDef.TRTCAudioRecordingParams params) {
        mTRTCCloud.startAudioRecording(params);
    }

    public void stopFileDumping() {
        mTRTCCloud.stopAudioRecording();
    }

    /** While on, onUserVolumeUpdate for every user each VOLUME_INTERVAL_MS. */
    public void enableAudioEvaluation(boolean enable) {
        // true gives VOLUME_INTERVAL_MS, false gives 0, which stops the reports.
        mTRTCCloud.enableAudioVolumeEvaluation(enable ? VOLUME_INTERVAL_MS : 0);
    }

    public void startScreenCapture(int streamType, TRTCCloudDef.TRTCVideoEncParam encParam, TRTCCloudDef.TRTCScreenShareParams shareParams) {
        mTRTCCloud.startScreenCapture(streamType, encParam, shareParams);
    }

    public void pauseScreenCapture() {
        mTRTCCloud.pauseScreenCapture();
    }

    public void resumeScreenCapture() {
        mTRTCCloud.resumeScreenCapture();
    }

    public void stopScreenCapture() {
        mTRTCCloud.stopScreenCapture();
    }

    public String getLiveBroadcastingURL() {
        if (mRoomId == null) {
            return "";
        }
        // Example: app id 1400, room "8", user "ann" gives PLAY_DOMAIN + "1400_8_ann_main.flv".
        return PLAY_DOMAIN + mSdkAppId + "_" + mRoomId + "_" + mUserId + "_main.flv";
    }

    public TXBeautyManager getBeautyManager() {
        return mTRTCCloud.getBeautyManager();
    }

    public void sendRoomTextMsg(String message, TRTCMeetingCallback.ActionCallback callback) {
        mTIMManager.sendGroupTextMessage(message, mRoomId, new Answer(callback, null));
    }

    public void sendRoomCustomMsg(String cmd, String message, TRTCMeetingCallback.ActionCallback callback) {
        JSONObject payload = new JSONObject();
        payload.put("cmd", cmd);
        payload.put("message", message);
        // Serialized as UTF-8 JSON so the receiving onRecvGroupCustomMessage can read cmd and
        // message back.
        mTIMManager.sendGroupCustomMessage(payload.toJSONString().getBytes(StandardCharsets.UTF_8), mRoomId, new Answer(callback, null));
    }

    private void enterRoom(int roomId, TRTCMeetingCallback.ActionCallback callback) {
        // Set before the engine is asked, so the URL and message filter apply during entry; the
        // previous room's members are cleared.
        mRoomId = String.valueOf(roomId);
        mMembers.clear();
        mEnterCallback = callback;
        TRTCCloudDef.TRTCParams params = new TRTCCloudDef.TRTCParams();
        params.sdkAppId = mSdkAppId;
        params.userId = mUserId;
        params.userSig = mUserSig;
        params.roomId = roomId;
        // The listener is set on every entry, so the engine's events come here while this meeting
        // is in the room.
        mTRTCCloud.setListener(mTRTCListener);
        // The video-call scene, in which every participant publishes.
        mTRTCCloud.enterRoom(params, TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL);
    }

    /** Leaves the meeting's room, if this meeting is in one (the engine is shared with other rooms). */
    private void exit() {
        if (mRoomId != null) {
            mTRTCCloud.exitRoom();
        }
        // State is cleared even when no room was entered.
        mRoomId = null;
        mMembers.clear();
    }

    private void userInfos(List<String> userIds, TRTCMeetingCallback.UserListCallback callback) {
        mTIMManager.getUsersInfo(userIds, new V2TIMValueCallback<List<V2TIMUserFullInfo>>() {
            @Override
            public void onSuccess(List<V2TIMUserFullInfo> profiles) {
                List<TRTCMeetingDef.UserInfo> list = new ArrayList<>();
                for (V2TIMUserFullInfo profile : profiles) {
                    // Each profile goes through userInfo, so members keep their availability flags
                    // and get the new name and avatar.
                    list.add(userInfo(profile.getUserID(), profile.getNickName(), profile.getFaceUrl()));
                }
                callback.onCallback(0, "", list);
            }

            @Override
            public void onError(int code, String desc) {
                callback.onCallback(code, desc, null);
            }
        });
    }

    /** The member's info (a new one for a user not in the room) with the given name and avatar. */
    private TRTCMeetingDef.UserInfo userInfo(String userId, String userName, String userAvatar) {
        // A member's stored entry is changed in place; a user outside the room gets a new object
        // that is not stored.
        TRTCMeetingDef.UserInfo info = mMembers.get(userId);
        if (info == null) {
            info = new TRTCMeetingDef.UserInfo();
            info.userId = userId;
        }
        info.userName = userName;
        info.userAvatar = userAvatar;
        return info;
    }

    private void report(Consumer<TRTCMeetingDelegate> event) {
        // With no delegate set the event is dropped.
        if (mDelegate != null) {
            event.accept(mDelegate);
        }
    }

    /** An IM call's answer: the SDK's code and text on failure; on success then, or else code 0. */
    private static class Answer implements V2TIMCallback, V2TIMValueCallback<String> {
        private final TRTCMeetingCallback.ActionCallback callback;
        private final Runnable then;

        Answer(TRTCMeetingCallback.ActionCallback callback, Runnable then) {
            this.callback = callback;
            this.then = then;
        }

        @Override
        public void onSuccess() {
            if (then != null) {
                then.run();
            } else {
                callback.onCallback(0, "");
            }
        }

        @Override
        public void onSuccess(String value) {
            onSuccess();
        }

        @Override
        public void onError(int code, String desc) {
            callback.onCallback(code, desc);
        }
    }
}
