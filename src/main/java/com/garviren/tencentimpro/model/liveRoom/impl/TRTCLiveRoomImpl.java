/*
 * Runs the single live-room session by turning each call into IM group, signaling and TRTC engine
 * operations, and answering the caller when the matching SDK event arrives rather than when the
 * call returns. Pending answers wait either in single slots (entering, role switch, PK connect, PK
 * quit) or in maps keyed by user or invitation id. The IM listeners registered in the constructor
 * and the TRTC listener set on entering fill the user and media sets and empty those slots as
 * events come in. Room state is set by enter and wiped by leave, and a non-null mGroupId is what
 * marks being in a room. login must come first, because enter builds the TRTC parameters from the
 * app id, user id and signature that login stores.
 */
package com.garviren.tencentimpro.model.liveRoom.impl;

import android.content.Context;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garviren.tencentimpro.model.liveRoom.TRTCLiveRoom;
import com.garviren.tencentimpro.model.liveRoom.TRTCLiveRoomCallback.ActionCallback;
import com.garviren.tencentimpro.model.liveRoom.TRTCLiveRoomCallback.RoomInfoCallback;
import com.garviren.tencentimpro.model.liveRoom.TRTCLiveRoomCallback.UserListCallback;
import com.garviren.tencentimpro.model.liveRoom.TRTCLiveRoomDef.TRTCCreateRoomParam;
import com.garviren.tencentimpro.model.liveRoom.TRTCLiveRoomDef.TRTCLiveRoomConfig;
import com.garviren.tencentimpro.model.liveRoom.TRTCLiveRoomDef.TRTCLiveRoomInfo;
import com.garviren.tencentimpro.model.liveRoom.TRTCLiveRoomDef.TRTCLiveUserInfo;
import com.garviren.tencentimpro.model.liveRoom.TRTCLiveRoomDelegate;
import com.garviren.tencentimpro.model.liveRoom.impl.av.trtc.TXTRTCLiveRoom;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMGroupInfo;
import com.tencent.imsdk.v2.V2TIMGroupListener;
import com.tencent.imsdk.v2.V2TIMGroupMemberFullInfo;
import com.tencent.imsdk.v2.V2TIMGroupMemberInfo;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMSignalingListener;
import com.tencent.imsdk.v2.V2TIMSimpleMsgListener;
import com.tencent.imsdk.v2.V2TIMUserFullInfo;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.liteav.audio.TXAudioEffectManager;
import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.rtmp.TXLiveConstants;
import com.tencent.rtmp.TXLivePlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The live room on the IM and TRTC SDKs. A room is the IM group named by the room id (its name and
 * face URL the room's name and cover, its owner the anchor) and the TRTC room of that id in the live
 * scene: the anchor creates both and enters as anchor, and dismisses the group; the audience joins
 * and quits the group and enters as audience. Anchors are the users publishing in the room (those
 * the engine sees, and this user as anchor); the audience, the other group members.
 * Link mic, kick out and PK go over IM signaling. An invitation's data is JSON {"businessId":
 * "liveRoom", "cmd", "roomId" (the sender's room), "reason", "timeout"}, cmd one of
 * "requestJoinAnchor" (to the room's owner), "requestRoomPK" (to another room's anchor), each
 * answered by accept or reject with the reason as data, and "kickoutJoinAnchor" (to a linked
 * member, who stops publishing). On an agreed PK the requester connects the TRTC rooms; an anchor
 * quitting disconnects them, and the other anchor sees its peer leave. A custom room message is
 * the JSON {"cmd", "message"} in UTF-8. An anchor's startPublish relays its stream to the CDN and
 * sets the group attribute {userId: streamId}; with useCDNFirst, an audience member not linked plays
 * an anchor from the CDN, at cdnPlayDomain + "/" + streamId + ".flv".
 */
public class TRTCLiveRoomImpl extends TRTCLiveRoom {

    /**
     * Tag written into every invitation's data; ours() drops any invitation whose data lacks it,
     * so signaling meant for other features is left alone.
     */
    private static final String BUSINESS_ID = "liveRoom";
    /**
     * The cmd values of the invitation data; the receiver routes on them in
     * onReceiveNewInvitation.
     */
    private static final String JOIN = "requestJoinAnchor";
    private static final String PK = "requestRoomPK";
    private static final String KICK = "kickoutJoinAnchor";
    /** The codes of a request refused or timed out. */
    private static final int CODE_REFUSED = -1;
    private static final int CODE_TIMEOUT = -2;
    /** The code of a startPlay that ends before the anchor is played. */
    private static final int CODE_NOT_PLAYED = -3;

    private final Context mContext;
    private final TRTCCloud mCloud;
    private TRTCLiveRoomDelegate mDelegate;

    /**
     * Credentials kept by login and reused by enter to build the TRTC room parameters.
     */
    private int mSdkAppId;
    private String mUserId;
    private String mUserSig;
    /**
     * Default until login replaces it, so fromCdn can read the config even before login.
     */
    private TRTCLiveRoomConfig mConfig = new TRTCLiveRoomConfig(false, null);
    /**
     * Written into each invitation as the sender's room.
     */
    private int mRoomId;
    private String mGroupId; // null outside a room
    /**
     * Owner learned on entering; requestJoinAnchor sends its invitation to this user.
     */
    private String mOwnerId;
    /**
     * Decides both fromCdn and whether this user is listed first by anchors().
     */
    private int mRole = TRTCCloudDef.TRTCRoleAudience;
    private final Set<String> mAnchors = new LinkedHashSet<>(); // the anchors the engine sees
    /**
     * Users whose video (mVideo) or audio (mAudio) the engine reports available; either one counts
     * as played for startPlay.
     */
    private final Set<String> mVideo = new HashSet<>();
    private final Set<String> mAudio = new HashSet<>();
    /**
     * startPlay callbacks waiting for the first media or CDN event, one per user; a second
     * startPlay for the same user replaces the waiting callback.
     */
    private final Map<String, ActionCallback> mPlays = new HashMap<>();
    /**
     * CDN players by anchor; endPlay stops and drops them.
     */
    private final Map<String, TXLivePlayer> mPlayers = new HashMap<>();
    /**
     * Single-slot answers for enter and role switch, emptied by onEnterRoom and onSwitchRole.
     */
    private ActionCallback mEnterCallback;
    private ActionCallback mRoleCallback;

    /** Own requests waiting for their answer, by invitation id. */
    private final Map<String, ActionCallback> mRequests = new HashMap<>();
    /** Requests to this user waiting for its response: requester to invitation id. */
    private final Map<String, String> mJoinRequests = new HashMap<>();
    /**
     * Incoming PK invitations by requester; it also takes any of the live room's commands that is
     * neither join nor kick.
     */
    private final Map<String, String> mPKRequests = new HashMap<>();
    /**
     * Peer of the current PK; if it leaves the TRTC room, onQuitRoomPK is reported.
     */
    private String mPKUser;
    /**
     * Data of the peer's accept, passed on as the message once the rooms are connected.
     */
    private String mPKReason;
    /**
     * Waiting answers for connectOtherRoom and disconnectOtherRoom.
     */
    private ActionCallback mPKCallback;
    private ActionCallback mQuitCallback;

    /**
     * The IM listeners added here stay registered until destroy removes them.
     */
    public TRTCLiveRoomImpl(Context context) {
        this.mContext = context;
        this.mCloud = TRTCCloud.sharedInstance(context);
        TXTRTCLiveRoom.getInstance().init(this.mCloud);
        V2TIMManager.getSignalingManager().addSignalingListener(this.mSignalingListener);
        V2TIMManager.getInstance().addGroupListener(this.mGroupListener);
        V2TIMManager.getInstance().addSimpleMsgListener(this.mMsgListener);
    }

    @Override
    protected void destroy() {
        // Only leaves when in a room; leave exits the TRTC room but does not quit or dismiss the
        // IM group.
        if (this.mGroupId != null) {
            this.leave();
        }
        // Local capture is stopped even outside a room, since a preview can run before entering.
        this.mCloud.stopLocalPreview();
        this.mCloud.stopLocalAudio();
        this.mCloud.stopScreenCapture();
        // Removing the listeners keeps a dropped instance from handling events after
        // destroySharedInstance makes a new one.
        V2TIMManager.getSignalingManager().removeSignalingListener(this.mSignalingListener);
        V2TIMManager.getInstance().removeGroupListener(this.mGroupListener);
        V2TIMManager.getInstance().removeSimpleMsgListener(this.mMsgListener);
    }

    @Override
    public void setDelegate(TRTCLiveRoomDelegate delegate) {
        this.mDelegate = delegate;
    }

    @Override
    public void login(int sdkAppId, String userId, String userSig, TRTCLiveRoomConfig config, ActionCallback callback) {
        // Stored before the IM login so a later createRoom or enterRoom can use them, whatever the
        // login outcome.
        this.mSdkAppId = sdkAppId;
        this.mUserId = userId;
        this.mUserSig = userSig;
        this.mConfig = config;
        // The IM SDK is initialised with the app id before logging in.
        V2TIMManager.getInstance().initSDK(this.mContext, sdkAppId);
        V2TIMManager.getInstance().login(userId, userSig, im(callback));
    }

    @Override
    public void logout(ActionCallback callback) {
        V2TIMManager.getInstance().logout(im(callback));
    }

    @Override
    public void setSelfProfile(String userName, String avatarUrl, ActionCallback callback) {
        // A fresh info object with only the given fields set, so the profile update touches just
        // those.
        V2TIMUserFullInfo info = new V2TIMUserFullInfo();
        if (userName != null) {
            info.setNickname(userName);
        }
        if (avatarUrl != null) {
            info.setFaceUrl(avatarUrl);
        }
        V2TIMManager.getInstance().setSelfInfo(info, im(callback));
    }

    @Override
    public void createRoom(int roomId, TRTCCreateRoomParam param, ActionCallback callback) {
        V2TIMGroupInfo info = new V2TIMGroupInfo();
        // AVChatRoom with add-any lets any user join through joinGroup without approval.
        info.setGroupType("AVChatRoom");
        // The group id is the room id in decimal, e.g. 1234 becomes "1234"; getRoomInfos parses it
        // back.
        info.setGroupID(String.valueOf(roomId));
        info.setGroupName(param.roomName);
        info.setFaceUrl(param.coverUrl);
        info.setGroupAddOpt(V2TIMGroupInfo.V2TIM_GROUP_ADD_ANY);
        V2TIMManager.getGroupManager().createGroup(info, null, new V2TIMValueCallback<String>() {
            @Override
            public void onSuccess(String groupId) {
                // The creator enters the TRTC room as anchor and is recorded as the owner.
                enter(roomId, mUserId, TRTCCloudDef.TRTCRoleAnchor, callback);
            }

            @Override
            public void onError(int code, String desc) {
                callback.onCallback(code, desc);
            }
        });
    }

    @Override
    public void destroyRoom(ActionCallback callback) {
        // On success leaving() also exits the TRTC room; on failure the room is kept.
        V2TIMManager.getInstance().dismissGroup(this.mGroupId, this.leaving(callback));
    }

    /** Joins the group, learns its owner, then enters the TRTC room as audience. */
    @Override
    public void enterRoom(int roomId, ActionCallback callback) {
        String groupId = String.valueOf(roomId);
        // Joins with an empty message; on an IM error the caller is answered and nothing else
        // happens.
        V2TIMManager.getInstance().joinGroup(groupId, "", im((code, msg) -> {
            if (code != 0) {
                callback.onCallback(code, msg);
                return;
            }
            V2TIMManager.getGroupManager().getGroupsInfo(Collections.singletonList(groupId), new V2TIMValueCallback<List<V2TIMGroupInfo>>() {
                @Override
                public void onSuccess(List<V2TIMGroupInfo> infos) {
                    // Only one group was asked for, so the first entry is it; its owner becomes
                    // the link-mic target.
                    enter(roomId, infos.get(0).getOwner(), TRTCCloudDef.TRTCRoleAudience, callback);
                }

                @Override
                public void onError(int code, String desc) {
                    callback.onCallback(code, desc);
                }
            });
        }));
    }

    @Override
    public void exitRoom(ActionCallback callback) {
        V2TIMManager.getInstance().quitGroup(this.mGroupId, this.leaving(callback));
    }

    @Override
    public void getRoomInfos(List<Integer> roomIdList, RoomInfoCallback callback) {
        List<String> groupIds = new ArrayList<>();
        for (int roomId : roomIdList) {
            groupIds.add(String.valueOf(roomId));
        }
        V2TIMManager.getGroupManager().getGroupsInfo(groupIds, new V2TIMValueCallback<List<V2TIMGroupInfo>>() {
            @Override
            public void onSuccess(List<V2TIMGroupInfo> infos) {
                List<TRTCLiveRoomInfo> list = new ArrayList<>();
                for (V2TIMGroupInfo info : infos) {
                    TRTCLiveRoomInfo room = new TRTCLiveRoomInfo();
                    // Assumes a decimal group id, which is what createRoom produces.
                    room.roomId = Integer.parseInt(info.getGroupID());
                    room.roomName = info.getGroupName();
                    room.coverUrl = info.getFaceUrl();
                    room.ownerId = info.getOwner();
                    room.memberCount = info.getMemberCount();
                    list.add(room);
                }
                callback.onCallback(0, "", list);
            }

            @Override
            public void onError(int code, String desc) {
                callback.onCallback(code, desc, null);
            }
        });
    }

    @Override
    public void getAnchorList(UserListCallback callback) {
        // Looks up profiles for anchors(), so this user appears first when publishing as anchor.
        this.users(this.anchors(), callback);
    }

    @Override
    public void getAudienceList(UserListCallback callback) {
        V2TIMManager.getGroupManager().getGroupMemberList(this.mGroupId, new V2TIMValueCallback<List<V2TIMGroupMemberFullInfo>>() {
            @Override
            public void onSuccess(List<V2TIMGroupMemberFullInfo> members) {
                // Members that anchors() lists are left out, e.g. with anchors [a, b] and members
                // a, b, c only c is returned.
                List<String> anchors = anchors();
                List<TRTCLiveUserInfo> list = new ArrayList<>();
                for (V2TIMGroupMemberFullInfo member : members) {
                    if (!anchors.contains(member.getUserID())) {
                        list.add(user(member));
                    }
                }
                callback.onCallback(0, "", list);
            }

            @Override
            public void onError(int code, String desc) {
                callback.onCallback(code, desc, null);
            }
        });
    }

    @Override
    public void startCameraPreview(boolean isFront, TXCloudVideoView view, ActionCallback callback) {
        // Answers at once, without waiting for the camera to start.
        this.mCloud.startLocalPreview(isFront, view);
        callback.onCallback(0, "");
    }

    @Override
    public void stopCameraPreview() {
        this.mCloud.stopLocalPreview();
    }

    /** Publishes camera and microphone as anchor, relayed under streamId; answers with the engine's role switch. */
    @Override
    public void startPublish(String streamId, ActionCallback callback) {
        // switchRole sets mRole before the engine confirms, so fromCdn turns false and anchors()
        // includes this user right away; the callback waits for onSwitchRole.
        this.switchRole(TRTCCloudDef.TRTCRoleAnchor, callback);
        this.mCloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_DEFAULT);
        this.mCloud.startPublishing(streamId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
        // Records userId to streamId so CDN viewers can build the play URL in playFromCdn; no
        // result is awaited.
        V2TIMManager.getGroupManager().setGroupAttributes(this.mGroupId, Collections.singletonMap(this.mUserId, streamId), null);
    }

    @Override
    public void stopPublish(ActionCallback callback) {
        // The relay and microphone stop first; the answer then comes from the switch back to
        // audience, and the camera preview is left running.
        this.mCloud.stopPublishing();
        this.mCloud.stopLocalAudio();
        this.switchRole(TRTCCloudDef.TRTCRoleAudience, callback);
    }

    @Override
    public void startPlay(String userId, TXCloudVideoView view, ActionCallback callback) {
        // Stored before either path, since both answer later by removing it from mPlays.
        this.mPlays.put(userId, callback);
        if (this.fromCdn()) {
            this.playFromCdn(userId, view);
            return;
        }
        this.mCloud.startRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, view);
        // If the media was already reported before this call, no new availability event would come
        // to answer it, so it is answered now.
        if (this.mVideo.contains(userId) || this.mAudio.contains(userId)) {
            answer(this.mPlays.remove(userId), 0, "");
        }
    }

    @Override
    public void stopPlay(String userId, ActionCallback callback) {
        // endPlay answers a waiting startPlay and stops any CDN player; the TRTC remote view is
        // stopped in either case.
        this.endPlay(userId);
        this.mCloud.stopRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
        callback.onCallback(0, "");
    }

    /** An audience member not linked plays from the CDN when the config says so. */
    private boolean fromCdn() {
        // Evaluated at each call: after startPublish the role is anchor and play goes through
        // TRTC.
        return this.mConfig.useCDNFirst && this.mRole == TRTCCloudDef.TRTCRoleAudience;
    }

    /** Plays the stream the anchor shared in the group's attributes; answers when it begins or fails. */
    private void playFromCdn(String userId, TXCloudVideoView view) {
        V2TIMManager.getGroupManager().getGroupAttributes(this.mGroupId, Collections.singletonList(userId), new V2TIMValueCallback<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> attributes) {
                // No attribute means the anchor has not set a stream id through startPublish.
                String streamId = attributes.get(userId);
                if (streamId == null) {
                    answer(mPlays.remove(userId), CODE_NOT_PLAYED, "the anchor relays no stream");
                    return;
                }
                TXLivePlayer player = new TXLivePlayer(mContext);
                player.setPlayerView(view);
                // Only the first event answers, because the removal empties the slot and later
                // answers get null; PLAY_EVT_PLAY_BEGIN gives 0, any other first event gives its
                // own number as the code.
                player.setPlayListener((event, param) -> answer(mPlays.remove(userId),
                        event == TXLiveConstants.PLAY_EVT_PLAY_BEGIN ? 0 : event, "CDN play event " + event));
                mPlayers.put(userId, player);
                // With domain D and stream id s1 the URL is D/s1.flv, played as live FLV.
                player.startPlay(mConfig.cdnPlayDomain + "/" + streamId + ".flv", TXLivePlayer.PLAY_TYPE_LIVE_FLV);
            }

            @Override
            public void onError(int code, String desc) {
                answer(mPlays.remove(userId), code, desc);
            }
        });
    }

    /** Ends the play of userId: a startPlay still waiting answers CODE_NOT_PLAYED. */
    private void endPlay(String userId) {
        // Once a play has been answered its slot is empty, so stopping it answers nothing.
        answer(this.mPlays.remove(userId), CODE_NOT_PLAYED, "play stopped");
        TXLivePlayer player = this.mPlayers.remove(userId);
        if (player != null) {
            player.stopPlay(true);
        }
    }

    @Override
    public void requestJoinAnchor(String reason, int timeout, ActionCallback callback) {
        // The request goes to the owner learned in enter, carrying this room's id.
        this.request(this.mOwnerId, JOIN, reason, timeout, callback);
    }

    @Override
    public void responseJoinAnchor(String userId, boolean agree, String reason) {
        // Removed so each invitation gets one response; an unknown or timed-out requester gives
        // null, and respond then does nothing.
        this.respond(this.mJoinRequests.remove(userId), agree, reason);
    }

    @Override
    public void kickoutJoinAnchor(String userId, ActionCallback callback) {
        // Timeout 0 and no tracked answer: the caller learns only whether sending succeeded, and
        // the member stops publishing on receipt.
        this.invite(userId, KICK, "", 0, im(callback));
    }

    /** On agreement connects the TRTC rooms and answers with the connection's outcome. */
    @Override
    public void requestRoomPK(int roomId, String userId, int timeout, ActionCallback callback) {
        // No reason is sent; on refusal, timeout or send failure the caller gets that code and
        // nothing is connected.
        this.request(userId, PK, "", timeout, (code, msg) -> {
            if (code != 0) {
                callback.onCallback(code, msg);
                return;
            }
            // Kept for the connection: the peer for leave tracking, the accept data for the final
            // answer.
            this.mPKUser = userId;
            this.mPKReason = msg;
            this.mPKCallback = callback;
            JSONObject param = new JSONObject();
            // The engine takes the target room id as a string plus the anchor to link with, in one
            // JSON string.
            param.put("roomId", String.valueOf(roomId));
            param.put("userId", userId);
            this.mCloud.connectOtherRoom(param.toJSONString());
        });
    }

    @Override
    public void responseRoomPK(String userId, boolean agree, String reason) {
        String inviteId = this.mPKRequests.remove(userId);
        // The peer is recorded only for a pending invitation being agreed, so that its leaving is
        // later reported as onQuitRoomPK.
        if (agree && inviteId != null) {
            this.mPKUser = userId;
        }
        this.respond(inviteId, agree, reason);
    }

    @Override
    public void quitRoomPK(ActionCallback callback) {
        // Cleared before disconnecting so the peer's later leaving is not reported here as
        // onQuitRoomPK; the answer comes from onDisConnectOtherRoom.
        this.mPKUser = null;
        this.mQuitCallback = callback;
        this.mCloud.disconnectOtherRoom();
    }

    @Override
    public void switchCamera() {
        this.mCloud.switchCamera();
    }

    @Override
    public void setMirror(boolean isMirror) {
        this.mCloud.setLocalViewMirror(isMirror ? TRTCCloudDef.TRTC_VIDEO_MIRROR_TYPE_ENABLE
                : TRTCCloudDef.TRTC_VIDEO_MIRROR_TYPE_DISABLE);
    }

    @Override
    public void muteLocalAudio(boolean mute) {
        this.mCloud.muteLocalAudio(mute);
    }

    @Override
    public void muteRemoteAudio(String userId, boolean mute) {
        this.mCloud.muteRemoteAudio(userId, mute);
    }

    @Override
    public void muteAllRemoteAudio(boolean mute) {
        this.mCloud.muteAllRemoteAudio(mute);
    }

    @Override
    public TXBeautyManager getBeautyManager() {
        return this.mCloud.getBeautyManager();
    }

    @Override
    public TXAudioEffectManager getAudioEffectManager() {
        return this.mCloud.getAudioEffectManager();
    }

    @Override
    public void sendRoomTextMsg(String message, ActionCallback callback) {
        // Sent as an IM group text message; the caller is answered when the send completes.
        V2TIMManager.getInstance().sendGroupTextMessage(message, this.mGroupId, sent(callback));
    }

    @Override
    public void sendRoomCustomMsg(String cmd, String message, ActionCallback callback) {
        JSONObject data = new JSONObject();
        data.put("cmd", cmd);
        data.put("message", message);
        // UTF-8 on both sides: onRecvGroupCustomMessage decodes with the same charset.
        byte[] bytes = data.toJSONString().getBytes(StandardCharsets.UTF_8);
        V2TIMManager.getInstance().sendGroupCustomMessage(bytes, this.mGroupId, sent(callback));
    }

    // ---- rooms ----

    /** Leaves any room, then enters the TRTC room of roomId in the role given. */
    private void enter(int roomId, String ownerId, int role, ActionCallback callback) {
        // Leaving first clears the previous room's anchors, media and plays before the new room's
        // state is set.
        if (this.mGroupId != null) {
            this.leave();
        }
        this.mRoomId = roomId;
        this.mGroupId = String.valueOf(roomId);
        this.mOwnerId = ownerId;
        this.mRole = role;
        // Answered once by onEnterRoom; a second enter before then replaces it.
        this.mEnterCallback = callback;
        TRTCCloudDef.TRTCParams params = new TRTCCloudDef.TRTCParams();
        params.sdkAppId = this.mSdkAppId;
        params.userId = this.mUserId;
        params.userSig = this.mUserSig;
        params.roomId = roomId;
        params.role = role;
        // The listener is set before enterRoom so that onEnterRoom and the user events of this
        // room reach it.
        this.mCloud.setListener(this.mTrtcListener);
        this.mCloud.enterRoom(params, TRTCCloudDef.TRTC_APP_SCENE_LIVE);
    }

    private void leave() {
        // Only the TRTC side is left here; callers quit or dismiss the group themselves.
        this.mCloud.exitRoom();
        this.mGroupId = null;
        this.mPKUser = null;
        this.mAnchors.clear();
        this.mVideo.clear();
        this.mAudio.clear();
        // A copy is iterated because endPlay removes from both maps; the union covers plays still
        // waiting and CDN players already running.
        Set<String> playing = new HashSet<>(this.mPlays.keySet());
        playing.addAll(this.mPlayers.keySet());
        playing.forEach(this::endPlay);
    }

    /** The IM answer of dismissing or quitting the group; on success the TRTC room is left too. */
    private V2TIMCallback leaving(ActionCallback callback) {
        // Only a successful IM step exits the TRTC room; the caller gets the IM code either way.
        return im((code, msg) -> {
            if (code == 0) {
                this.leave();
            }
            callback.onCallback(code, msg);
        });
    }

    private List<String> anchors() {
        List<String> anchors = new ArrayList<>(this.mAnchors);
        // E.g. engine anchors [b, c] and this user a publishing as anchor gives [a, b, c].
        if (this.mGroupId != null && this.mRole == TRTCCloudDef.TRTCRoleAnchor) {
            anchors.add(0, this.mUserId);
        }
        return anchors;
    }

    private void switchRole(int role, ActionCallback callback) {
        // The role is recorded right away, before the engine confirms the switch.
        this.mRole = role;
        this.mRoleCallback = callback;
        this.mCloud.switchRole(role);
    }

    // ---- signaling ----

    private String invite(String userId, String cmd, String reason, int timeout, V2TIMCallback callback) {
        // E.g.
        // {"businessId":"liveRoom","cmd":"requestJoinAnchor","roomId":1234,"reason":"hi","timeout":30}.
        JSONObject data = new JSONObject();
        data.put("businessId", BUSINESS_ID);
        data.put("cmd", cmd);
        data.put("roomId", this.mRoomId);
        data.put("reason", reason);
        data.put("timeout", timeout);
        // The returned invitation id is the key the listener uses to match answers to this
        // request.
        return V2TIMManager.getSignalingManager().invite(userId, data.toJSONString(), true, null, timeout, callback);
    }

    /** The callback gets the answer: 0 and the reason, CODE_REFUSED and the reason, or CODE_TIMEOUT. */
    private void request(String userId, String cmd, String reason, int timeout, ActionCallback callback) {
        // A successful send answers nothing; the answer comes later from accept, reject or timeout
        // through the listener, and only a send failure answers here.
        String inviteId = this.invite(userId, cmd, reason, timeout, im((code, msg) -> {
            if (code != 0) {
                callback.onCallback(code, msg);
            }
        }));
        // Only an invitation that got an id can be matched later, so only then is the callback
        // kept.
        if (inviteId != null) {
            this.mRequests.put(inviteId, callback);
        }
    }

    private void respond(String inviteId, boolean agree, String reason) {
        if (inviteId == null) {
            return;
        }
        if (agree) {
            // The reason becomes the accept or reject data, which the requester receives as its
            // message.
            V2TIMManager.getSignalingManager().accept(inviteId, reason, null);
        } else {
            V2TIMManager.getSignalingManager().reject(inviteId, reason, null);
        }
    }

    private void answer(String inviteId, int code, String msg) {
        // Removal makes each invitation answer at most once; ids not sent by this user find
        // nothing.
        ActionCallback callback = this.mRequests.remove(inviteId);
        if (callback != null) {
            callback.onCallback(code, msg);
        }
    }

    /** The invitation's data as JSON when it is one of the live room's, else null. */
    private static JSONObject ours(String data) {
        // Missing or non-JSON data, or a foreign businessId, gives null and the invitation is
        // ignored.
        JSONObject json = data != null && JSON.isValidObject(data) ? JSON.parseObject(data) : null;
        return json != null && BUSINESS_ID.equals(json.getString("businessId")) ? json : null;
    }

    private final V2TIMSignalingListener mSignalingListener = new V2TIMSignalingListener() {
        @Override
        public void onReceiveNewInvitation(String inviteID, String inviter, String groupID, List<String> inviteeList, String data) {
            JSONObject json = ours(data);
            if (json == null) {
                return;
            }
            String cmd = json.getString("cmd");
            if (KICK.equals(cmd)) {
                // No caller awaits this role switch; its answer goes to a null callback and does
                // nothing.
                stopPublish(null);
                tell(TRTCLiveRoomDelegate::onKickoutJoinAnchor);
                return;
            }
            boolean join = JOIN.equals(cmd);
            (join ? mJoinRequests : mPKRequests).put(inviter, inviteID);
            String reason = json.getString("reason");
            int timeout = json.getIntValue("timeout");
            // The delegate is told only when the profile lookup succeeds; the invitation stays
            // answerable either way.
            users(Collections.singletonList(inviter), (code, msg, list) -> {
                if (code == 0) {
                    TRTCLiveUserInfo user = list.get(0);
                    tell(d -> {
                        if (join) {
                            d.onRequestJoinAnchor(user, reason, timeout);
                        } else {
                            d.onRequestRoomPK(user, timeout);
                        }
                    });
                }
            });
        }

        @Override
        public void onInviteeAccepted(String inviteID, String invitee, String data) {
            // The accept data is the responder's reason, passed on as the message with code 0.
            answer(inviteID, 0, data);
        }

        @Override
        public void onInviteeRejected(String inviteID, String invitee, String data) {
            answer(inviteID, CODE_REFUSED, data);
        }

        @Override
        public void onInvitationTimeout(String inviteID, List<String> inviteeList) {
            // Timed-out incoming invitations are dropped so a late response finds nothing; an own
            // request is answered with CODE_TIMEOUT.
            mJoinRequests.values().remove(inviteID);
            mPKRequests.values().remove(inviteID);
            answer(inviteID, CODE_TIMEOUT, "timeout");
        }
    };

    // ---- events ----

    private void tell(Consumer<TRTCLiveRoomDelegate> event) {
        // With no delegate set the event is dropped.
        if (this.mDelegate != null) {
            event.accept(this.mDelegate);
        }
    }

    private static void answer(ActionCallback callback, int code, String msg) {
        if (callback != null) {
            callback.onCallback(code, msg);
        }
    }

    private final TRTCCloudListener mTrtcListener = new TRTCCloudListener() {
        @Override
        public void onEnterRoom(long result) {
            // The slot is emptied before answering, so a later onEnterRoom answers nothing.
            ActionCallback callback = mEnterCallback;
            mEnterCallback = null;
            // A positive result is the time taken to enter, e.g. 320 gives (0, ""); a negative one
            // is the error code, e.g. -1 gives (-1, "enter room failed").
            answer(callback, result > 0 ? 0 : (int) result, result > 0 ? "" : "enter room failed");
        }

        @Override
        public void onSwitchRole(int errCode, String errMsg) {
            ActionCallback callback = mRoleCallback;
            mRoleCallback = null;
            answer(callback, errCode, errMsg);
        }

        @Override
        public void onError(int errCode, String errMsg, Bundle extraInfo) {
            tell(d -> d.onError(errCode, errMsg));
        }

        @Override
        public void onRemoteUserEnterRoom(String userId) {
            // In the live scene the engine reports only users who publish, so each is counted as
            // an anchor.
            mAnchors.add(userId);
            tell(d -> d.onAnchorEnter(userId));
        }

        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            mAnchors.remove(userId);
            tell(d -> d.onAnchorExit(userId));
            // The PK peer leaving the TRTC room ends the PK from this side.
            if (userId.equals(mPKUser)) {
                mPKUser = null;
                tell(TRTCLiveRoomDelegate::onQuitRoomPK);
            }
        }

        @Override
        public void onUserVideoAvailable(String userId, boolean available) {
            // Video availability also answers a waiting startPlay through played.
            played(mVideo, userId, available);
            tell(d -> d.onUserVideoAvailable(userId, available));
        }

        @Override
        public void onUserAudioAvailable(String userId, boolean available) {
            // Audio alone is enough to count the anchor as played.
            played(mAudio, userId, available);
        }

        @Override
        public void onConnectOtherRoom(String userId, int errCode, String errMsg) {
            // A failed connection clears the peer so its later leaving is not reported as a PK
            // end.
            if (errCode != 0) {
                mPKUser = null;
            }
            ActionCallback callback = mPKCallback;
            mPKCallback = null;
            // On success the caller gets the peer's accept reason as the message.
            answer(callback, errCode, errCode == 0 ? mPKReason : errMsg);
        }

        @Override
        public void onDisConnectOtherRoom(int errCode, String errMsg) {
            ActionCallback callback = mQuitCallback;
            mQuitCallback = null;
            // Answers the quitRoomPK caller with the engine's result.
            answer(callback, errCode, errMsg);
        }
    };

    /** Keeps whether the anchor's video or audio is there; once there, a waiting startPlay (not from the CDN) answers. */
    private void played(Set<String> media, String userId, boolean available) {
        // Unavailable media is only forgotten; a waiting startPlay keeps waiting.
        if (!available) {
            media.remove(userId);
            return;
        }
        media.add(userId);
        // CDN plays are answered by player events instead.
        if (!this.fromCdn()) {
            answer(this.mPlays.remove(userId), 0, "");
        }
    }

    private boolean mine(String groupId) {
        // Called as groupId.equals, so outside a room (mGroupId null) no group matches.
        return groupId.equals(this.mGroupId);
    }

    private final V2TIMGroupListener mGroupListener = new V2TIMGroupListener() {
        @Override
        public void onMemberEnter(String groupID, List<V2TIMGroupMemberInfo> memberList) {
            if (mine(groupID)) {
                for (V2TIMGroupMemberInfo member : memberList) {
                    // Members the engine already sees publishing are not announced as audience.
                    if (!mAnchors.contains(member.getUserID())) {
                        tell(d -> d.onAudienceEnter(user(member)));
                    }
                }
            }
        }

        @Override
        public void onMemberLeave(String groupID, V2TIMGroupMemberInfo member) {
            if (mine(groupID) && !mAnchors.contains(member.getUserID())) {
                tell(d -> d.onAudienceExit(user(member)));
            }
        }

        @Override
        public void onGroupDismissed(String groupID, V2TIMGroupMemberInfo opUser) {
            if (mine(groupID)) {
                // Leaving before telling means the delegate already sees the room left.
                leave();
                tell(d -> d.onRoomDestroy(groupID));
            }
        }
    };

    private final V2TIMSimpleMsgListener mMsgListener = new V2TIMSimpleMsgListener() {
        @Override
        public void onRecvGroupTextMessage(String msgID, String groupID, V2TIMGroupMemberInfo sender, String text) {
            if (mine(groupID)) {
                tell(d -> d.onRecvRoomTextMsg(text, user(sender)));
            }
        }

        @Override
        public void onRecvGroupCustomMessage(String msgID, String groupID, V2TIMGroupMemberInfo sender, byte[] customData) {
            if (mine(groupID)) {
                // Decodes the JSON written by sendRoomCustomMsg.
                JSONObject data = JSON.parseObject(new String(customData, StandardCharsets.UTF_8));
                tell(d -> d.onRecvRoomCustomMsg(data.getString("cmd"), data.getString("message"), user(sender)));
            }
        }
    };

    // ---- IM answers and users ----

    private static TRTCLiveUserInfo user(V2TIMGroupMemberInfo member) {
        // Builds the user from the group member info that comes with the event, without a profile
        // lookup.
        return new TRTCLiveUserInfo(member.getUserID(), member.getNickName(), member.getFaceUrl());
    }

    /** The users with the names and avatars of their IM profiles, in the order given. */
    private void users(List<String> userIds, UserListCallback callback) {
        // One IM lookup for all ids; on failure the list is null.
        V2TIMManager.getInstance().getUsersInfo(userIds, new V2TIMValueCallback<List<V2TIMUserFullInfo>>() {
            @Override
            public void onSuccess(List<V2TIMUserFullInfo> infos) {
                List<TRTCLiveUserInfo> list = new ArrayList<>();
                for (V2TIMUserFullInfo info : infos) {
                    list.add(new TRTCLiveUserInfo(info.getUserID(), info.getNickName(), info.getFaceUrl()));
                }
                callback.onCallback(0, "", list);
            }

            @Override
            public void onError(int code, String desc) {
                callback.onCallback(code, desc, null);
            }
        });
    }

    /**
     * Adapts an IM result to the live room's codes: 0 and "" on success, otherwise the SDK's code
     * and text.
     */
    private static V2TIMCallback im(ActionCallback callback) {
        return new V2TIMCallback() {
            @Override
            public void onSuccess() {
                callback.onCallback(0, "");
            }

            @Override
            public void onError(int code, String desc) {
                callback.onCallback(code, desc);
            }
        };
    }

    /**
     * The same as im for message sends; the message id is dropped.
     */
    private static V2TIMValueCallback<String> sent(ActionCallback callback) {
        return new V2TIMValueCallback<String>() {
            @Override
            public void onSuccess(String msgId) {
                callback.onCallback(0, "");
            }

            @Override
            public void onError(int code, String desc) {
                callback.onCallback(code, desc);
            }
        };
    }
}
