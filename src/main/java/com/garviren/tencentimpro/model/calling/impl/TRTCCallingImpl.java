/*
 * Runs one call at a time for a process-wide singleton, combining IM signaling, which carries
 * invitations and answers, with a TRTC room, which carries media. An outgoing call picks a room
 * id, sends invitations and enters the room at once. An incoming invitation is held in mIncomingId
 * until accept enters the room or reject drops it. Answers, timeouts and arrivals move users out
 * of mInvites and into mRemoteUsers or drop them, and endIfAlone hangs up and reports onCallEnd
 * once both are empty. login must succeed first, because enterRoom uses the credentials it stores.
 */
package com.garviren.tencentimpro.model.calling.impl;

import android.content.Context;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garviren.tencentimpro.model.calling.TRTCCalling;
import com.garviren.tencentimpro.model.calling.TRTCCallingDelegate;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMSignalingListener;
import com.tencent.imsdk.v2.V2TIMSignalingManager;
import com.tencent.liteav.audio.TXAudioEffectManager;
import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The calling model on the IM and TRTC SDKs. An invitation's data is
 * {"businessId": "calling", "roomId", "callType"}; answers carry {"businessId": "calling"}, and a
 * callee already in a call rejects with "lineBusy": true. Invitations of other businesses are
 * ignored.
 */
public class TRTCCallingImpl implements TRTCCalling {

    private static final String BUSINESS_ID = "calling";
    /**
     * Data sent with accept, reject and cancel so the peer's ours() recognises the answer. A
     * rejection while busy sends BUSY instead.
     */
    private static final String ANSWER = "{\"businessId\":\"calling\"}";
    private static final String BUSY = "{\"businessId\":\"calling\",\"lineBusy\":true}";
    /**
     * Invitation timeout handed to the signaling SDK, in seconds; after it runs out the SDK
     * reports onInvitationTimeout.
     */
    private static final int TIME_OUT = 30;
    /**
     * Interval in milliseconds for enableAudioVolumeEvaluation. Each report reaches delegates
     * through onUserVoiceVolume.
     */
    private static final int VOLUME_INTERVAL = 300;

    private static TRTCCallingImpl sInstance;
    /**
     * Appended to generated room ids, so two calls started in the same millisecond still get
     * different ids.
     */
    private static int sCalls;

    private final Context mContext;
    private final TRTCCloud mTRTCCloud;
    private final V2TIMManager mIMManager;
    private final V2TIMSignalingManager mSignalingManager;
    /**
     * A plain ArrayList. each iterates over a copy, so a delegate may add or remove delegates
     * while being notified.
     */
    private final List<TRTCCallingDelegate> mDelegates = new ArrayList<>();

    private int mSdkAppId;
    private String mUserId;
    private String mUserSig;
    /**
     * Tracks the active side because the SDK's switchCamera only toggles; switchCamera below calls
     * it only when the side really changes.
     */
    private boolean mFrontCamera;

    // The call: its room (null when there is none), type, an incoming invitation not answered yet,
    // whether this user is in the room, the invitees not in the room yet with their invitation,
    // and the other users in the room.
    private String mRoomId;
    /**
     * Fixed by the first groupCall or by the incoming invitation. Invitations added later reuse
     * it, whatever type they are given.
     */
    private int mCallType;
    private String mIncomingId;
    private boolean mInRoom;
    /**
     * Maps userId to invitation id. A group invitation stores the same id under every invitee.
     */
    private final Map<String, String> mInvites = new HashMap<>();
    private final Set<String> mRemoteUsers = new LinkedHashSet<>();

    private TRTCCallingImpl(Context context) {
        mContext = context;
        mTRTCCloud = TRTCCloud.sharedInstance(context);
        mIMManager = V2TIMManager.getInstance();
        mSignalingManager = V2TIMManager.getSignalingManager();
    }

    /**
     * The Context passed on the first call is kept, and later calls ignore their argument.
     */
    public static synchronized TRTCCalling sharedInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TRTCCallingImpl(context);
        }
        return sInstance;
    }

    @Override
    public void addDelegate(TRTCCallingDelegate delegate) {
        mDelegates.add(delegate);
    }

    @Override
    public void removeDelegate(TRTCCallingDelegate delegate) {
        mDelegates.remove(delegate);
    }

    @Override
    public void destroy() {
        // hangup runs first so pending invitations are cancelled and the room is left. It sends no
        // onCallEnd.
        hangup();
        mSignalingManager.removeSignalingListener(mSignalingListener);
        mDelegates.clear();
    }

    @Override
    public void login(final int sdkAppId, final String userId, final String userSig, final ActionCallBack callback) {
        mIMManager.initSDK(mContext, sdkAppId);
        mIMManager.login(userId, userSig, new V2TIMCallback() {
            @Override
            public void onSuccess() {
                // Credentials are stored only after a successful login, so a failed attempt leaves
                // the previous ones in place for enterRoom.
                mSdkAppId = sdkAppId;
                mUserId = userId;
                mUserSig = userSig;
                // Removing before adding keeps a repeated login from registering the signaling
                // listener twice.
                mSignalingManager.removeSignalingListener(mSignalingListener);
                mSignalingManager.addSignalingListener(mSignalingListener);
                callback.onSuccess();
            }

            @Override
            public void onError(int code, String desc) {
                callback.onError(code, desc);
            }
        });
    }

    @Override
    public void logout(final ActionCallBack callback) {
        // The call ends before the IM logout. The signaling listener stays registered for the next
        // login.
        hangup();
        mIMManager.logout(new V2TIMCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onError(int code, String desc) {
                callback.onError(code, desc);
            }
        });
    }

    @Override
    public void call(String userId, int type) {
        List<String> userIdList = new ArrayList<>();
        userIdList.add(userId);
        groupCall(userIdList, type, null);
    }

    /** In a call already, the users are invited into it. */
    @Override
    public void groupCall(List<String> userIdList, int type, String groupId) {
        boolean start = mRoomId == null;
        if (start) {
            // Example: user u1 at millisecond 5000 making its third call gets room id u1-5000-3.
            mRoomId = mUserId + "-" + System.currentTimeMillis() + "-" + (++sCalls);
            mCallType = type;
        }
        JSONObject data = new JSONObject();
        data.put("businessId", BUSINESS_ID);
        data.put("roomId", mRoomId);
        data.put("callType", mCallType);
        if (groupId != null) {
            // One group invitation covers all listed users, so its id is recorded under each of
            // them.
            String inviteId = mSignalingManager.inviteInGroup(groupId, userIdList, data.toJSONString(), false, TIME_OUT, errors());
            for (String userId : userIdList) {
                invited(userId, inviteId);
            }
        } else {
            for (String userId : userIdList) {
                // Sends one invitation per user. A null id from invite leaves that user out of
                // mInvites.
                invited(userId, mSignalingManager.invite(userId, data.toJSONString(), false, null, TIME_OUT, errors()));
            }
        }
        // A new call with no invitation recorded is dropped before entering the room. A successful
        // start enters at once, without waiting for an answer.
        if (start && mInvites.isEmpty()) {
            reset();
        } else if (start) {
            enterRoom();
        }
    }

    private void invited(String userId, String inviteId) {
        if (inviteId != null) {
            mInvites.put(userId, inviteId);
        }
    }

    @Override
    public void accept() {
        mSignalingManager.accept(mIncomingId, ANSWER, new V2TIMCallback() {
            @Override
            public void onSuccess() {
                enterRoom();
            }

            @Override
            public void onError(int code, String desc) {
                each(d -> d.onError(code, desc));
            }
        });
        // Cleared before the SDK answers, so a hangup from now on takes the leave path instead of
        // rejecting again.
        mIncomingId = null;
    }

    @Override
    public void reject() {
        mSignalingManager.reject(mIncomingId, ANSWER, errors());
        // Outside a room the call ends with the rejection. The reset lets the next invitation
        // through instead of drawing a busy answer.
        if (!mInRoom) {
            reset();
        }
    }

    @Override
    public void hangup() {
        // A ringing incoming call is rejected rather than cancelled or left.
        if (mIncomingId != null) {
            reject();
            return;
        }
        // The HashSet cancels each id once: a group invitation to three users is one id stored
        // three times in the map.
        for (String inviteId : new HashSet<>(mInvites.values())) {
            mSignalingManager.cancel(inviteId, ANSWER, null);
        }
        if (mInRoom) {
            mTRTCCloud.enableAudioVolumeEvaluation(0);
            mTRTCCloud.stopLocalPreview();
            mTRTCCloud.stopLocalAudio();
            mTRTCCloud.exitRoom();
        }
        reset();
    }

    @Override
    public void startRemoteView(String userId, TXCloudVideoView view) {
        mTRTCCloud.startRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, view);
    }

    @Override
    public void stopRemoteView(String userId) {
        mTRTCCloud.stopRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
    }

    @Override
    public void openCamera(boolean isFrontCamera, TXCloudVideoView view) {
        mFrontCamera = isFrontCamera;
        mTRTCCloud.startLocalPreview(isFrontCamera, view);
    }

    @Override
    public void closeCamera() {
        mTRTCCloud.stopLocalPreview();
    }

    @Override
    public void switchCamera(boolean isFrontCamera) {
        if (mFrontCamera != isFrontCamera) {
            mFrontCamera = isFrontCamera;
            mTRTCCloud.switchCamera();
        }
    }

    @Override
    public void setMicMute(boolean isMute) {
        mTRTCCloud.muteLocalAudio(isMute);
    }

    @Override
    public void setHandsFree(boolean isHandsFree) {
        mTRTCCloud.setAudioRoute(isHandsFree ? TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER : TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE);
    }

    @Override
    public void switchToAudioCall() {
        mCallType = TYPE_AUDIO_CALL;
        mTRTCCloud.stopLocalPreview();
    }

    @Override
    public void setVideoEncoderParam(TRTCCloudDef.TRTCVideoEncParam param) {
        mTRTCCloud.setVideoEncoderParam(param);
    }

    @Override
    public TXBeautyManager getBeautyManager() {
        return mTRTCCloud.getBeautyManager();
    }

    @Override
    public TXAudioEffectManager getAudioEffectManager() {
        return mTRTCCloud.getAudioEffectManager();
    }

    private void enterRoom() {
        TRTCCloudDef.TRTCParams params = new TRTCCloudDef.TRTCParams();
        params.sdkAppId = mSdkAppId;
        params.userId = mUserId;
        params.userSig = mUserSig;
        params.strRoomId = mRoomId;
        // The listener is set before enterRoom so the room's first events reach mTRTCListener.
        mTRTCCloud.setListener(mTRTCListener);
        // A video call uses the video call scene. Any other type, including 0 from an invitation
        // without callType, uses the audio call scene.
        mTRTCCloud.enterRoom(params, mCallType == TYPE_VIDEO_CALL ? TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL
                : TRTCCloudDef.TRTC_APP_SCENE_AUDIOCALL);
        mTRTCCloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_SPEECH);
        mTRTCCloud.enableAudioVolumeEvaluation(VOLUME_INTERVAL);
        // Set as soon as entering is requested, not when the SDK confirms it.
        mInRoom = true;
    }

    private void reset() {
        mRoomId = null;
        mIncomingId = null;
        mInRoom = false;
        mInvites.clear();
        mRemoteUsers.clear();
    }

    /** Ends the call once nobody else is in the room and nobody invited is still to come. */
    private void endIfAlone() {
        if (mInRoom && mRemoteUsers.isEmpty() && mInvites.isEmpty()) {
            // hangup runs before onCallEnd, so delegates see a reset state and can start a new
            // call from their handler.
            hangup();
            each(TRTCCallingDelegate::onCallEnd);
        }
    }

    /** An invitee who will not come: the event, then the call ends if nobody is left. */
    private void missed(String inviteId, String userId, Consumer<TRTCCallingDelegate> event) {
        // Acts only when this is still the invitation recorded for that user, so a late answer to
        // a replaced or settled invitation is ignored. Example: in a one-to-one call the callee
        // rejects; the entry goes, onReject fires, and with nobody in the room the call ends.
        if (inviteId.equals(mInvites.get(userId))) {
            mInvites.remove(userId);
            each(event);
            endIfAlone();
        }
    }

    private void each(Consumer<TRTCCallingDelegate> event) {
        for (TRTCCallingDelegate delegate : new ArrayList<>(mDelegates)) {
            event.accept(delegate);
        }
    }

    private V2TIMCallback errors() {
        return new V2TIMCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(int code, String desc) {
                each(d -> d.onError(code, desc));
            }
        };
    }

    /** The invitation data when it is a call's, otherwise null. */
    private static JSONObject ours(String data) {
        try {
            JSONObject json = JSON.parseObject(data);
            // Data that fastjson cannot turn into a JSON object throws a RuntimeException, which
            // is caught below. A null parse result also gives null.
            return json != null && BUSINESS_ID.equals(json.getString("businessId")) ? json : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private final V2TIMSignalingListener mSignalingListener = new V2TIMSignalingListener() {
        @Override
        public void onReceiveNewInvitation(String inviteID, String inviter, String groupID, List<String> inviteeList, String data) {
            JSONObject call = ours(data);
            if (call == null) {
                return;
            }
            // Any existing call, ringing or active, gets the new invitation a busy rejection,
            // which the caller's side reports as onLineBusy.
            if (mRoomId != null) {
                mSignalingManager.reject(inviteID, BUSY, null);
                return;
            }
            mIncomingId = inviteID;
            mRoomId = call.getString("roomId");
            mCallType = call.getIntValue("callType");
            boolean isFromGroup = groupID != null && !groupID.isEmpty();
            each(d -> d.onInvited(inviter, inviteeList, isFromGroup, mCallType));
        }

        @Override
        public void onInviteeRejected(String inviteID, String invitee, String data) {
            JSONObject answer = ours(data);
            // Only a rejection carrying lineBusy true counts as busy. Any other data, including
            // data that is not a call answer, counts as a plain rejection.
            if (answer != null && answer.getBooleanValue("lineBusy")) {
                missed(inviteID, invitee, d -> d.onLineBusy(invitee));
            } else {
                missed(inviteID, invitee, d -> d.onReject(invitee));
            }
        }

        @Override
        public void onInvitationCancelled(String inviteID, String inviter, String data) {
            // Only the held incoming invitation counts. A cancel arriving after accept finds
            // mIncomingId null and is ignored.
            if (inviteID.equals(mIncomingId)) {
                reset();
                each(TRTCCallingDelegate::onCallingCancel);
            }
        }

        @Override
        public void onInvitationTimeout(String inviteID, List<String> inviteeList) {
            if (inviteID.equals(mIncomingId)) {
                reset();
                each(TRTCCallingDelegate::onCallingTimeout);
                return;
            }
            // For a group invitation, each listed invitee is checked against its own entry in
            // mInvites.
            for (String invitee : inviteeList) {
                missed(inviteID, invitee, d -> d.onNoResp(invitee));
            }
        }
    };

    private final TRTCCloudListener mTRTCListener = new TRTCCloudListener() {
        @Override
        public void onError(int errCode, String errMsg, Bundle extraInfo) {
            each(d -> d.onError(errCode, errMsg));
        }

        @Override
        public void onRemoteUserEnterRoom(String userId) {
            // An arriving user no longer counts as invited, whichever invitation brought them.
            // Users who were never invited are tracked as well.
            mInvites.remove(userId);
            mRemoteUsers.add(userId);
            each(d -> d.onUserEnter(userId));
        }

        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            mRemoteUsers.remove(userId);
            each(d -> d.onUserLeave(userId));
            // Example: in a two-person call the other user leaves, the set empties, and with no
            // invitation pending the call ends.
            endIfAlone();
        }

        @Override
        public void onUserVideoAvailable(String userId, boolean available) {
            each(d -> d.onUserVideoAvailable(userId, available));
        }

        @Override
        public void onUserAudioAvailable(String userId, boolean available) {
            each(d -> d.onUserAudioAvailable(userId, available));
        }

        @Override
        public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {
            // The LinkedHashMap keeps the SDK's order. A user listed twice keeps the later volume.
            Map<String, Integer> volumeMap = new LinkedHashMap<>();
            for (TRTCCloudDef.TRTCVolumeInfo info : userVolumes) {
                volumeMap.put(info.userId, info.volume);
            }
            each(d -> d.onUserVoiceVolume(volumeMap));
        }
    };
}
