/*
 * Each public room call checks the cached room state (owner, seat exists, seat free), answers
 * ERR_ROOM when a check fails, and otherwise writes group attributes or calls the IM or TRTC SDK.
 * Local state never changes on a write; it changes in apply, which takes in the attribute map from
 * the attribute-change event or from the fetch that enterRoom makes. apply then switches this
 * user's TRTC role and microphone, and fetches profiles before tellSeats reports changes seat by
 * seat. The three IM listeners are added by the constructor and removed by destroySharedInstance.
 * All events reach the delegate through tell, and IM answers are adapted through Answer.
 */
package com.garviren.tencentimpro.model.voiceRoom;

import android.content.Context;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garviren.tencentimpro.model.voiceRoom.TRTCVoiceRoomCallback.ActionCallback;
import com.garviren.tencentimpro.model.voiceRoom.TRTCVoiceRoomCallback.RoomInfoCallback;
import com.garviren.tencentimpro.model.voiceRoom.TRTCVoiceRoomCallback.UserListCallback;
import com.garviren.tencentimpro.model.voiceRoom.TRTCVoiceRoomDef.RoomInfo;
import com.garviren.tencentimpro.model.voiceRoom.TRTCVoiceRoomDef.SeatInfo;
import com.garviren.tencentimpro.model.voiceRoom.TRTCVoiceRoomDef.UserInfo;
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
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The voice room: an IM group and a TRTC room (voice chat-room scene) with the same id. The owner
 * creates the group with the room info ("roomInfo") and the seats ("seat0", "seat1", ...) as group
 * attributes, and enters TRTC as anchor; others join the group and enter TRTC as audience. Every
 * member learns of seat changes from the attribute events and tells its delegate; a user on a seat
 * is an anchor with the microphone on, off a seat audience again. Room messages are group
 * messages; invitations are IM signaling whose data names this model's business. A call that
 * breaks the room's rules answers ERR_ROOM and a text.
 */
public class TRTCVoiceRoom {

    /**
     * The code answered by owner, exists, free and leaveSeat when a check fails; in those cases no
     * IM call is made.
     */
    public static final int ERR_ROOM = -1;
    /**
     * Written under "businessId" by mark and required by mine. Custom messages and signaling
     * without this value are ignored.
     */
    private static final String BUSINESS = "voiceRoom";
    private static final String ROOM_INFO = "roomInfo";
    /**
     * Seat keys are this prefix plus the index, e.g. "seat2" for index 2. apply reads keys from
     * "seat0" upward until the first missing one.
     */
    private static final String SEAT = "seat";
    /**
     * Interval given to enableAudioVolumeEvaluation in enter; leave passes 0 to turn the
     * evaluation off.
     */
    private static final int VOLUME_INTERVAL_MS = 300;

    /**
     * Created and cleared only inside the class-locked sharedInstance and destroySharedInstance.
     */
    private static TRTCVoiceRoom sInstance;

    private final Context mContext;
    private final TRTCCloud mTrtc;
    private TRTCVoiceRoomDelegate mDelegate;
    private int mSdkAppId;
    /**
     * Kept from login only to fill the TRTC params in enter, so login must come before createRoom
     * or enterRoom.
     */
    private String mUserSig;
    /**
     * Used each time local audio starts: in startMicrophone and when apply finds this user newly
     * on a seat.
     */
    private int mAudioQuality = TRTCCloudDef.TRTC_AUDIO_QUALITY_DEFAULT;
    // The room this user is in (group id null when none), as the attributes last told it.
    private int mRoomId;
    private String mGroupId;
    /**
     * The raw roomInfo attribute last taken in. apply compares against it, so onRoomInfoChange
     * fires only when the string differs.
     */
    private String mRoomInfo;
    /**
     * Parsed from roomInfo in apply; owner() compares the login user against it.
     */
    private String mOwnerId;
    /**
     * Replaced, never mutated, by apply. This lets tellSeats keep comparing the old list while a
     * newer one is installed.
     */
    private List<SeatInfo> mSeats = new ArrayList<>();
    /**
     * Index into mSeats of the seat this user holds, or -1. apply compares it with the new seat to
     * decide role and microphone switches.
     */
    private int mSeat = -1;

    /**
     * Installed on the TRTC engine by enter, before enterRoom, so events from the first moment are
     * forwarded.
     */
    private final TRTCCloudListener mTrtcListener = new TRTCCloudListener() {
        @Override
        public void onError(int errCode, String errMsg, Bundle extraInfo) {
            tell(d -> d.onError(errCode, errMsg));
        }

        @Override
        public void onWarning(int warningCode, String warningMsg, Bundle extraInfo) {
            tell(d -> d.onWarning(warningCode, warningMsg));
        }

        @Override
        public void onUserAudioAvailable(String userId, boolean available) {
            // TRTC reports availability and the delegate takes a mute flag, so the value is
            // inverted: available true becomes mute false.
            tell(d -> d.onUserMicrophoneMute(userId, !available));
        }

        @Override
        public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {
            tell(d -> d.onUserVolumeUpdate(userVolumes, totalVolume));
        }
    };

    /**
     * Each handler checks mGroupId. While in no room it is null, so equals is false and events
     * from any group are dropped.
     */
    private final V2TIMGroupListener mGroupListener = new V2TIMGroupListener() {
        @Override
        public void onMemberEnter(String groupID, List<V2TIMGroupMemberInfo> memberList) {
            if (groupID.equals(mGroupId)) {
                for (V2TIMGroupMemberInfo member : memberList) {
                    // One onAudienceEnter per member in the batch.
                    tell(d -> d.onAudienceEnter(user(member)));
                }
            }
        }

        @Override
        public void onMemberLeave(String groupID, V2TIMGroupMemberInfo member) {
            if (groupID.equals(mGroupId)) {
                tell(d -> d.onAudienceExit(user(member)));
            }
        }

        @Override
        public void onGroupDismissed(String groupID, V2TIMGroupMemberInfo opUser) {
            if (groupID.equals(mGroupId)) {
                String roomId = String.valueOf(mRoomId);
                // leave runs first, so local audio is stopped and TRTC exited before the delegate
                // hears onRoomDestroy.
                leave();
                tell(d -> d.onRoomDestroy(roomId));
            }
        }

        @Override
        public void onGroupAttributeChanged(String groupID, Map<String, String> groupAttributeMap) {
            // The group check happens inside apply.
            apply(groupID, groupAttributeMap);
        }
    };

    private final V2TIMSimpleMsgListener mMsgListener = new V2TIMSimpleMsgListener() {
        @Override
        public void onRecvGroupTextMessage(String msgID, String groupID, V2TIMGroupMemberInfo sender, String text) {
            if (groupID.equals(mGroupId)) {
                tell(d -> d.onRecvRoomTextMsg(text, user(sender)));
            }
        }

        @Override
        public void onRecvGroupCustomMessage(String msgID, String groupID, V2TIMGroupMemberInfo sender, byte[] customData) {
            // The data is parsed before the group check. mine returns null for anything that is
            // not a JSON object whose businessId is this model's.
            JSONObject data = mine(new String(customData, StandardCharsets.UTF_8));
            if (groupID.equals(mGroupId) && data != null) {
                // The keys "cmd" and "message" are the ones sendRoomCustomMsg writes.
                tell(d -> d.onRecvRoomCustomMsg(data.getString("cmd"), data.getString("message"), user(sender)));
            }
        }
    };

    /**
     * Invitations are filtered only by the businessId in their data; the group id is not checked.
     */
    private final V2TIMSignalingListener mSignalingListener = new V2TIMSignalingListener() {
        @Override
        public void onReceiveNewInvitation(String inviteID, String inviter, String groupID, List<String> inviteeList, String data) {
            JSONObject invitation = mine(data);
            if (invitation != null) {
                // The keys "cmd" and "content" are the ones sendInvitation writes.
                tell(d -> d.onReceiveNewInvitation(inviteID, inviter, invitation.getString("cmd"), invitation.getString("content")));
            }
        }

        @Override
        public void onInviteeAccepted(String inviteID, String invitee, String data) {
            if (mine(data) != null) {
                tell(d -> d.onInviteeAccepted(inviteID, invitee));
            }
        }

        @Override
        public void onInviteeRejected(String inviteID, String invitee, String data) {
            if (mine(data) != null) {
                tell(d -> d.onInviteeRejected(inviteID, invitee));
            }
        }

        @Override
        public void onInvitationCancelled(String inviteID, String inviter, String data) {
            if (mine(data) != null) {
                tell(d -> d.onInvitationCancelled(inviteID, me()));
            }
        }
    };

    /**
     * The listeners are added once here, for the lifetime of the shared instance. The context is
     * kept for initSDK in login.
     */
    private TRTCVoiceRoom(Context context) {
        mContext = context;
        mTrtc = TRTCCloud.sharedInstance(context);
        V2TIMManager.getInstance().addGroupListener(mGroupListener);
        V2TIMManager.getInstance().addSimpleMsgListener(mMsgListener);
        V2TIMManager.getSignalingManager().addSignalingListener(mSignalingListener);
    }

    /**
     * Only the first call's context is used; later calls return the same instance whatever context
     * they pass.
     */
    public static synchronized TRTCVoiceRoom sharedInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TRTCVoiceRoom(context);
        }
        return sInstance;
    }

    /** Leaves the room the user is in, and the instance hears and tells nothing more. */
    public static synchronized void destroySharedInstance() {
        if (sInstance != null) {
            // exitRoom reads mGroupId, so it is called only while in a room. Its answer is
            // discarded.
            if (sInstance.mGroupId != null) {
                sInstance.exitRoom((code, msg) -> { });
            }
            // After this, tell drops every event, including any still arriving from the SDK.
            sInstance.mDelegate = null;
            V2TIMManager.getInstance().removeGroupListener(sInstance.mGroupListener);
            V2TIMManager.getInstance().removeSimpleMsgListener(sInstance.mMsgListener);
            V2TIMManager.getSignalingManager().removeSignalingListener(sInstance.mSignalingListener);
            sInstance = null;
        }
    }

    public void setDelegate(TRTCVoiceRoomDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * initSDK runs on every login with the given app id. The app id and signature are also kept
     * for entering TRTC rooms.
     */
    public void login(int sdkAppId, String userId, String userSig, ActionCallback callback) {
        mSdkAppId = sdkAppId;
        mUserSig = userSig;
        V2TIMManager.getInstance().initSDK(mContext, sdkAppId);
        V2TIMManager.getInstance().login(userId, userSig, done(callback, null));
    }

    public void logout(ActionCallback callback) {
        V2TIMManager.getInstance().logout(done(callback, null));
    }

    /** Sets the name and avatar of the user's IM profile; null leaves one as it is. */
    public void setSelfProfile(String userName, String avatarUrl, ActionCallback callback) {
        // Only the fields set here are sent to setSelfInfo.
        V2TIMUserFullInfo info = new V2TIMUserFullInfo();
        if (userName != null) {
            info.setNickname(userName);
        }
        if (avatarUrl != null) {
            info.setFaceUrl(avatarUrl);
        }
        V2TIMManager.getInstance().setSelfInfo(info, done(callback, null));
    }

    /**
     * Creates an AVChatRoom group whose id is the room number. Once it exists, the creator enters
     * TRTC as anchor and writes the room info and seat attributes. The callback answers only after
     * the attributes are initialised.
     */
    public void createRoom(int roomId, TRTCVoiceRoomDef.RoomParam roomParam, ActionCallback callback) {
        V2TIMGroupInfo group = new V2TIMGroupInfo();
        group.setGroupType("AVChatRoom");
        group.setGroupID(String.valueOf(roomId));
        group.setGroupName(roomParam.roomName);
        group.setFaceUrl(roomParam.coverUrl);
        V2TIMManager.getGroupManager().createGroup(group, null, new V2TIMValueCallback<String>() {
            @Override
            public void onSuccess(String groupId) {
                // An explicit seat list takes precedence over seatCount. With a null list and
                // seatCount 3, seats 0 to 2 are written as default SeatInfo objects.
                List<SeatInfo> seats = roomParam.seatInfoList;
                if (seats == null) {
                    seats = new ArrayList<>();
                    for (int i = 0; i < roomParam.seatCount; i++) {
                        seats.add(new SeatInfo());
                    }
                }
                JSONObject room = new JSONObject();
                room.put("roomName", roomParam.roomName);
                room.put("coverUrl", roomParam.coverUrl);
                room.put("needRequest", roomParam.needRequest);
                // The creator's login id becomes ownerId. This is the value owner() later checks,
                // once apply has parsed it.
                room.put("ownerId", me());
                Map<String, String> attributes = new HashMap<>();
                attributes.put(ROOM_INFO, room.toJSONString());
                for (int i = 0; i < seats.size(); i++) {
                    attributes.put(SEAT + i, json(seats.get(i)));
                }
                // enter sets mGroupId before the attributes are written, so apply accepts the
                // attribute event for this group.
                enter(roomId, TRTCCloudDef.TRTCRoleAnchor);
                V2TIMManager.getGroupManager().initGroupAttributes(groupId, attributes, done(callback, null));
            }

            @Override
            public void onError(int code, String desc) {
                // If the group cannot be created, TRTC is not entered and no state changes.
                callback.onCallback(code, desc);
            }
        });
    }

    /** Only the owner; the other members get onRoomDestroy. */
    public void destroyRoom(ActionCallback callback) {
        // done runs leave before answering 0, so local state is already cleared when the caller
        // hears of success.
        if (owner(callback)) {
            V2TIMManager.getInstance().dismissGroup(mGroupId, done(callback, this::leave));
        }
    }

    /**
     * Joins the group with an empty message and enters TRTC as audience. It then fetches every
     * attribute (null keys) and applies it. The callback reports success only after apply has
     * filled the seats and owner. If the attribute fetch fails, the user remains in the group and
     * the TRTC room, and the callback gets the error.
     */
    public void enterRoom(int roomId, ActionCallback callback) {
        String groupId = String.valueOf(roomId);
        V2TIMManager.getInstance().joinGroup(groupId, "", new V2TIMCallback() {
            @Override
            public void onSuccess() {
                enter(roomId, TRTCCloudDef.TRTCRoleAudience);
                V2TIMManager.getGroupManager().getGroupAttributes(groupId, null, new V2TIMValueCallback<Map<String, String>>() {
                    @Override
                    public void onSuccess(Map<String, String> attributes) {
                        // If the fetched seats already hold this user, apply switches to anchor
                        // right away.
                        apply(groupId, attributes);
                        callback.onCallback(0, "success");
                    }

                    @Override
                    public void onError(int code, String desc) {
                        callback.onCallback(code, desc);
                    }
                });
            }

            @Override
            public void onError(int code, String desc) {
                callback.onCallback(code, desc);
            }
        });
    }

    /** Frees the user's seat, if any, and leaves the group and the TRTC room. */
    public void exitRoom(ActionCallback callback) {
        // The group, seat and mute are read before leave clears them, because the seat write and
        // quitGroup still need them.
        String groupId = mGroupId;
        int seat = mSeat;
        // The freed seat keeps its mute flag, as apply does when a user leaves a seat.
        boolean mute = seat >= 0 && mSeats.get(seat).mute;
        leave();
        if (seat >= 0) {
            // This write has no callback and is not waited for; only quitGroup answers the caller.
            V2TIMManager.getGroupManager().setGroupAttributes(groupId,
                    Collections.singletonMap(SEAT + seat, json(seat(SeatInfo.STATUS_UNUSED, mute, null))), null);
        }
        V2TIMManager.getInstance().quitGroup(groupId, done(callback, null));
    }

    /** The voice rooms among the ids (others are left out). */
    public void getRoomInfoList(List<Integer> roomIdList, RoomInfoCallback callback) {
        // Room numbers become group ids through their decimal text, as in createRoom.
        List<String> groupIds = new ArrayList<>();
        for (Integer roomId : roomIdList) {
            groupIds.add(String.valueOf(roomId));
        }
        V2TIMManager.getGroupManager().getGroupsInfo(groupIds, new V2TIMValueCallback<List<V2TIMGroupInfo>>() {
            @Override
            public void onSuccess(List<V2TIMGroupInfo> groups) {
                // rooms keeps positions aligned with groups. A group without a roomInfo attribute
                // leaves a null slot, which is skipped at the end. For example, three groups with
                // one lacking roomInfo give a list of two.
                RoomInfo[] rooms = new RoomInfo[groups.size()];
                // A one-element array, so the callbacks below can decrement it. The list is
                // delivered when it reaches 0.
                int[] left = {groups.size()};
                // With no groups the loop never runs, so the empty answer is given here.
                if (groups.isEmpty()) {
                    callback.onCallback(0, "success", new ArrayList<>());
                }
                for (int i = 0; i < groups.size(); i++) {
                    int at = i;
                    V2TIMGroupInfo group = groups.get(i);
                    V2TIMManager.getGroupManager().getGroupAttributes(group.getGroupID(), Collections.singletonList(ROOM_INFO),
                            new V2TIMValueCallback<Map<String, String>>() {
                                @Override
                                public void onSuccess(Map<String, String> attributes) {
                                    rooms[at] = roomInfo(group, attributes.get(ROOM_INFO));
                                    if (--left[0] == 0) {
                                        List<RoomInfo> list = new ArrayList<>();
                                        for (RoomInfo room : rooms) {
                                            if (room != null) {
                                                list.add(room);
                                            }
                                        }
                                        callback.onCallback(0, "success", list);
                                    }
                                }

                                @Override
                                public void onError(int code, String desc) {
                                    // Each failing fetch answers an error. After a failure left
                                    // never reaches 0, so no success list follows.
                                    callback.onCallback(code, desc, null);
                                }
                            });
                }
            }

            @Override
            public void onError(int code, String desc) {
                callback.onCallback(code, desc, null);
            }
        });
    }

    /** The users' profiles; null: the members of the room the user is in. */
    public void getUserInfoList(List<String> userIdList, UserListCallback callback) {
        // With explicit ids, profiles come from the user profile lookup; otherwise from the member
        // list of mGroupId.
        if (userIdList != null) {
            users(userIdList, callback);
            return;
        }
        V2TIMManager.getGroupManager().getGroupMemberList(mGroupId, new V2TIMValueCallback<List<V2TIMGroupMemberFullInfo>>() {
            @Override
            public void onSuccess(List<V2TIMGroupMemberFullInfo> members) {
                List<UserInfo> users = new ArrayList<>();
                for (V2TIMGroupMemberFullInfo member : members) {
                    users.add(user(member));
                }
                callback.onCallback(0, "success", users);
            }

            @Override
            public void onError(int code, String desc) {
                callback.onCallback(code, desc, null);
            }
        });
    }

    /** Takes a free seat (leaving the one the user is on). */
    public void enterSeat(int seatIndex, ActionCallback callback) {
        // free checks only the target seat and answers ERR_ROOM itself when it is missing, closed
        // or taken.
        if (free(seatIndex, callback)) {
            Map<String, String> seats = new HashMap<>();
            // When moving, the old seat is freed with its mute flag kept. For example, a user on
            // seat 1 entering seat 3 writes {seat1: unused, seat3: used by me} as one attribute
            // write.
            if (mSeat >= 0) {
                seats.put(SEAT + mSeat, json(seat(SeatInfo.STATUS_UNUSED, mSeats.get(mSeat).mute, null)));
            }
            seats.put(SEAT + seatIndex, json(seat(SeatInfo.STATUS_USED, mSeats.get(seatIndex).mute, me())));
            write(seats, callback);
        }
    }

    public void leaveSeat(ActionCallback callback) {
        // mSeat is set only by apply, so a seat written but not yet echoed back counts as not
        // held.
        if (mSeat < 0) {
            callback.onCallback(ERR_ROOM, "not on a seat");
            return;
        }
        // Only the attribute is written. The switch to audience and the microphone stop happen in
        // apply when the change arrives.
        write(SEAT + mSeat, seat(SeatInfo.STATUS_UNUSED, mSeats.get(mSeat).mute, null), callback);
    }

    /** The owner puts a user on a free seat. */
    public void pickSeat(int seatIndex, String userId, ActionCallback callback) {
        // The user id is not checked against the group's members.
        if (owner(callback) && free(seatIndex, callback)) {
            write(SEAT + seatIndex, seat(SeatInfo.STATUS_USED, mSeats.get(seatIndex).mute, userId), callback);
        }
    }

    /** The owner takes the user off a seat. */
    public void kickSeat(int seatIndex, ActionCallback callback) {
        if (owner(callback) && exists(seatIndex, callback)) {
            SeatInfo seat = mSeats.get(seatIndex);
            // A used seat becomes unused; a closed or unused seat keeps its status. The user id is
            // cleared in every case.
            int status = seat.status == SeatInfo.STATUS_USED ? SeatInfo.STATUS_UNUSED : seat.status;
            write(SEAT + seatIndex, seat(status, seat.mute, null), callback);
        }
    }

    public void muteSeat(int seatIndex, boolean isMute, ActionCallback callback) {
        if (owner(callback) && exists(seatIndex, callback)) {
            SeatInfo seat = mSeats.get(seatIndex);
            // Status and occupant stay as they are. apply on the occupant's device mutes or
            // unmutes its local audio.
            write(SEAT + seatIndex, seat(seat.status, isMute, seat.userId), callback);
        }
    }

    /** Closing takes the user off the seat; opening frees a closed seat. */
    public void closeSeat(int seatIndex, boolean isClose, ActionCallback callback) {
        if (owner(callback) && exists(seatIndex, callback)) {
            SeatInfo seat = mSeats.get(seatIndex);
            // isClose true gives a closed seat with no user. isClose false on a closed seat gives
            // an unused seat. isClose false on any other seat rewrites it unchanged.
            if (isClose || seat.status == SeatInfo.STATUS_CLOSE) {
                seat = seat(isClose ? SeatInfo.STATUS_CLOSE : SeatInfo.STATUS_UNUSED, seat.mute, null);
            }
            write(SEAT + seatIndex, seat, callback);
        }
    }

    public void startMicrophone() {
        // Starts with the quality last given to setAudioQuality, or the default.
        mTrtc.startLocalAudio(mAudioQuality);
    }

    public void stopMicrophone() {
        mTrtc.stopLocalAudio();
    }

    /** The quality the microphone starts with. */
    public void setAudioQuality(int quality) {
        // Takes effect at the next start of local audio, not on audio already running.
        mAudioQuality = quality;
    }

    public void muteLocalAudio(boolean mute) {
        mTrtc.muteLocalAudio(mute);
    }

    public void setSpeaker(boolean useSpeaker) {
        mTrtc.setAudioRoute(useSpeaker ? TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER : TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE);
    }

    public void setAudioCaptureVolume(int volume) {
        mTrtc.setAudioCaptureVolume(volume);
    }

    public void setAudioPlayoutVolume(int volume) {
        mTrtc.setAudioPlayoutVolume(volume);
    }

    public void muteRemoteAudio(String userId, boolean mute) {
        mTrtc.muteRemoteAudio(userId, mute);
    }

    public void muteAllRemoteAudio(boolean mute) {
        mTrtc.muteAllRemoteAudio(mute);
    }

    public void setVoiceEarMonitorEnable(boolean enable) {
        mTrtc.getAudioEffectManager().enableVoiceEarMonitor(enable);
    }

    public TXAudioEffectManager getAudioEffectManager() {
        return mTrtc.getAudioEffectManager();
    }

    public void sendRoomTextMsg(String message, ActionCallback callback) {
        // Sent to mGroupId, so it is meant for use while in a room.
        V2TIMManager.getInstance().sendGroupTextMessage(message, mGroupId, done(callback, null));
    }

    public void sendRoomCustomMsg(String cmd, String message, ActionCallback callback) {
        // The payload is the JSON {businessId, cmd, message} as UTF-8, the form mine and the
        // custom message listener expect.
        JSONObject data = mark();
        data.put("cmd", cmd);
        data.put("message", message);
        byte[] bytes = data.toJSONString().getBytes(StandardCharsets.UTF_8);
        V2TIMManager.getInstance().sendGroupCustomMessage(bytes, mGroupId, done(callback, null));
    }

    /** Answers the invitation id (null when it cannot be sent). */
    public String sendInvitation(String cmd, String userId, String content, ActionCallback callback) {
        JSONObject data = mark();
        data.put("cmd", cmd);
        data.put("content", content);
        // Online-only invitation with no push info. The data carries cmd and content beside the
        // businessId.
        return V2TIMManager.getSignalingManager().invite(userId, data.toJSONString(), true, null, 0, done(callback, null));
    }

    public void acceptInvitation(String id, ActionCallback callback) {
        // The data is just the businessId mark, so the inviter's signaling listener accepts the
        // reply. The same holds for reject and cancel.
        V2TIMManager.getSignalingManager().accept(id, mark().toJSONString(), done(callback, null));
    }

    public void rejectInvitation(String id, ActionCallback callback) {
        V2TIMManager.getSignalingManager().reject(id, mark().toJSONString(), done(callback, null));
    }

    public void cancelInvitation(String id, ActionCallback callback) {
        V2TIMManager.getSignalingManager().cancel(id, mark().toJSONString(), done(callback, null));
    }

    // ---- the room's state ----

    private void enter(int roomId, int role) {
        // Enters the TRTC room with the same number as the group, using the login's app id,
        // signature and user. The listener is set before enterRoom so early events are forwarded.
        debug("enter room " + roomId + (role == TRTCCloudDef.TRTCRoleAnchor ? " as anchor" : " as audience"));
        mRoomId = roomId;
        mGroupId = String.valueOf(roomId);
        TRTCCloudDef.TRTCParams params = new TRTCCloudDef.TRTCParams();
        params.sdkAppId = mSdkAppId;
        params.userId = me();
        params.userSig = mUserSig;
        params.roomId = roomId;
        params.role = role;
        mTrtc.setListener(mTrtcListener);
        mTrtc.enterRoom(params, TRTCCloudDef.TRTC_APP_SCENE_VOICE_CHATROOM);
        // The volume events drive onUserVolumeUpdate every VOLUME_INTERVAL_MS while in the room.
        mTrtc.enableAudioVolumeEvaluation(VOLUME_INTERVAL_MS);
    }

    private void leave() {
        // mRoomId is not cleared, so this log and any later read still see the last room number.
        // The group itself is not quit here; callers do that.
        debug("exit room " + mRoomId);
        mTrtc.enableAudioVolumeEvaluation(0);
        mTrtc.stopLocalAudio();
        mTrtc.exitRoom();
        mGroupId = null;
        mRoomInfo = null;
        mOwnerId = null;
        mSeats = new ArrayList<>();
        mSeat = -1;
    }

    /** Takes in the group's attributes: the room info, the seats and this user's own seat. */
    private void apply(String groupId, Map<String, String> attributes) {
        if (!groupId.equals(mGroupId)) {
            return;
        }
        // A missing roomInfo key leaves the room info and owner as they were.
        String room = attributes.get(ROOM_INFO);
        if (room != null && !room.equals(mRoomInfo)) {
            mRoomInfo = room;
            mOwnerId = JSON.parseObject(room).getString("ownerId");
            // The RoomInfo is built through getRoomInfoList so it also carries the group's member
            // count. The event fires only if that lookup succeeds.
            getRoomInfoList(Collections.singletonList(mRoomId), (code, msg, list) -> {
                if (code == 0 && !list.isEmpty()) {
                    tell(d -> d.onRoomInfoChange(list.get(0)));
                }
            });
        }
        List<SeatInfo> old = mSeats;
        List<SeatInfo> seats = new ArrayList<>();
        // Seats are read from index 0 up to the first missing key. With seat0, seat1 and seat3
        // present, the list has two seats.
        for (int i = 0; attributes.containsKey(SEAT + i); i++) {
            JSONObject seat = JSON.parseObject(attributes.get(SEAT + i));
            seats.add(seat(seat.getIntValue("status"), seat.getBooleanValue("mute"), seat.getString("userId")));
        }
        mSeats = seats;
        int own = -1;
        List<String> userIds = new ArrayList<>();
        // A change in the number of seats, or any seat whose JSON differs from before, counts as a
        // change. Seats beyond the old list are compared with a default SeatInfo.
        boolean changed = old.size() != seats.size();
        for (int i = 0; i < seats.size(); i++) {
            SeatInfo was = i < old.size() ? old.get(i) : new SeatInfo();
            changed |= !json(was).equals(json(seats.get(i)));
            // Both the former and the current occupant of every seat are collected, so the leave
            // and enter events can name both with profiles.
            for (String userId : new String[] {was.userId, seats.get(i).userId}) {
                if (userId != null) {
                    userIds.add(userId);
                }
            }
            // If this user appears on several seats, the last one wins.
            if (me().equals(seats.get(i).userId)) {
                own = i;
            }
        }
        // Newly seated: switch to anchor and start the microphone with the stored quality.
        if (own >= 0 && mSeat < 0) {
            debug("take seat " + own);
            mTrtc.switchRole(TRTCCloudDef.TRTCRoleAnchor);
            mTrtc.startLocalAudio(mAudioQuality);
        } else if (own < 0 && mSeat >= 0) {
            // No longer seated: stop the microphone. The owner stays anchor, as it entered TRTC in
            // that role.
            debug("leave seat " + mSeat);
            mTrtc.stopLocalAudio();
            // A seat's mute stays with the seat.
            mTrtc.muteLocalAudio(false);
            if (!me().equals(mOwnerId)) {
                mTrtc.switchRole(TRTCCloudDef.TRTCRoleAudience);
            }
        }
        // The seat's mute is applied when the user's seat changed or its flag flipped. For
        // example, the owner muting seat 2 while this user sits there calls muteLocalAudio(true).
        // When own equals mSeat, mSeat indexed the old list, so old.get(own) is in range.
        if (own >= 0 && (own != mSeat || old.get(own).mute != seats.get(own).mute)) {
            mTrtc.muteLocalAudio(seats.get(own).mute);
        }
        // Updated only after the comparisons above, which need the previous seat.
        mSeat = own;
        if (changed) {
            // Seat events wait for the profile lookup and are sent only if it succeeds; on
            // failure, this batch's events are not sent.
            users(userIds, (code, msg, list) -> {
                if (code == 0) {
                    tellSeats(old, seats, list);
                }
            });
        }
    }

    /** onSeatListChange, then what changed seat by seat. */
    private void tellSeats(List<SeatInfo> old, List<SeatInfo> seats, List<UserInfo> users) {
        // A user missing from the lookup yields null in the events below.
        Map<String, UserInfo> byId = new HashMap<>();
        for (UserInfo user : users) {
            byId.put(user.userId, user);
        }
        tell(d -> d.onSeatListChange(seats));
        // For each seat, events go in the order leave, enter, mute, close. A move from seat 1 to
        // seat 3 gives onAnchorLeaveSeat(1) and then onAnchorEnterSeat(3).
        for (int i = 0; i < seats.size(); i++) {
            int index = i;
            SeatInfo was = i < old.size() ? old.get(i) : new SeatInfo();
            SeatInfo now = seats.get(i);
            if (was.userId != null && !was.userId.equals(now.userId)) {
                tell(d -> d.onAnchorLeaveSeat(index, byId.get(was.userId)));
            }
            if (now.userId != null && !now.userId.equals(was.userId)) {
                tell(d -> d.onAnchorEnterSeat(index, byId.get(now.userId)));
            }
            if (was.mute != now.mute) {
                tell(d -> d.onSeatMute(index, now.mute));
            }
            boolean closed = now.status == SeatInfo.STATUS_CLOSE;
            if ((was.status == SeatInfo.STATUS_CLOSE) != closed) {
                tell(d -> d.onSeatClose(index, closed));
            }
        }
    }

    /** Tells the delegate of a step the room takes. */
    private void debug(String message) {
        tell(d -> d.onDebugLog(message));
    }

    private boolean owner(ActionCallback callback) {
        // Both mGroupId and mOwnerId are cleared by leave. mOwnerId is set only by apply, so owner
        // calls fail until the roomInfo attribute has been taken in.
        if (mGroupId != null && me().equals(mOwnerId)) {
            return true;
        }
        callback.onCallback(ERR_ROOM, "only the room owner may do this");
        return false;
    }

    private boolean exists(int index, ActionCallback callback) {
        // The check is against the seats last applied, not the server's current attributes.
        if (index >= 0 && index < mSeats.size()) {
            return true;
        }
        callback.onCallback(ERR_ROOM, "no such seat");
        return false;
    }

    private boolean free(int index, ActionCallback callback) {
        if (!exists(index, callback)) {
            return false;
        }
        int status = mSeats.get(index).status;
        // The callback is answered here with the reason, so the caller must not answer again when
        // this returns false.
        if (status != SeatInfo.STATUS_UNUSED) {
            callback.onCallback(ERR_ROOM, status == SeatInfo.STATUS_CLOSE ? "the seat is closed" : "the seat is taken");
        }
        return status == SeatInfo.STATUS_UNUSED;
    }

    private void write(String key, SeatInfo seat, ActionCallback callback) {
        write(Collections.singletonMap(key, json(seat)), callback);
    }

    private void write(Map<String, String> seats, ActionCallback callback) {
        // Only the keys in the map are set on the group. Local state follows when the change comes
        // back through apply.
        V2TIMManager.getGroupManager().setGroupAttributes(mGroupId, seats, done(callback, null));
    }

    // ---- conversions and helpers ----

    private static SeatInfo seat(int status, boolean mute, String userId) {
        SeatInfo seat = new SeatInfo();
        seat.status = status;
        seat.mute = mute;
        seat.userId = userId;
        return seat;
    }

    /**
     * apply compares seats by this string, so a SeatInfo field not written here never counts as a
     * change.
     */
    private static String json(SeatInfo seat) {
        JSONObject json = new JSONObject();
        json.put("status", seat.status);
        json.put("mute", seat.mute);
        json.put("userId", seat.userId);
        return json.toJSONString();
    }

    private static RoomInfo roomInfo(V2TIMGroupInfo group, String attribute) {
        // A null here drops the group from getRoomInfoList's result.
        if (attribute == null) {
            return null;
        }
        JSONObject room = JSON.parseObject(attribute);
        RoomInfo info = new RoomInfo();
        // The group id must be decimal text, as createRoom writes it, or parseInt throws.
        info.roomId = Integer.parseInt(group.getGroupID());
        info.roomName = room.getString("roomName");
        info.coverUrl = room.getString("coverUrl");
        info.ownerId = room.getString("ownerId");
        info.needRequest = room.getBooleanValue("needRequest");
        info.memberCount = group.getMemberCount();
        return info;
    }

    /**
     * Only the id, name and avatar are filled.
     */
    private static UserInfo user(String userId, String name, String avatar) {
        UserInfo user = new UserInfo();
        user.userId = userId;
        user.userName = name;
        user.userAvatar = avatar;
        return user;
    }

    private static UserInfo user(V2TIMGroupMemberInfo member) {
        return user(member.getUserID(), member.getNickName(), member.getFaceUrl());
    }

    private static void users(List<String> userIds, UserListCallback callback) {
        V2TIMManager.getInstance().getUsersInfo(userIds, new V2TIMValueCallback<List<V2TIMUserFullInfo>>() {
            @Override
            public void onSuccess(List<V2TIMUserFullInfo> profiles) {
                List<UserInfo> users = new ArrayList<>();
                for (V2TIMUserFullInfo profile : profiles) {
                    users.add(user(profile.getUserID(), profile.getNickName(), profile.getFaceUrl()));
                }
                callback.onCallback(0, "success", users);
            }

            @Override
            public void onError(int code, String desc) {
                callback.onCallback(code, desc, null);
            }
        });
    }

    private static String me() {
        // The IM login user. It is used as the TRTC user id, the room owner id and the seat
        // occupant id.
        return V2TIMManager.getInstance().getLoginUser();
    }

    private static JSONObject mark() {
        JSONObject data = new JSONObject();
        data.put("businessId", BUSINESS);
        return data;
    }

    /** The data as JSON when it is this model's (signaling and custom messages of all kinds arrive). */
    private static JSONObject mine(String data) {
        // Null data, data that is not a JSON object, or a businessId other than this model's all
        // give null. For example, {"businessId":"voiceRoom","cmd":"x"} is accepted.
        JSONObject json = data != null && JSON.isValidObject(data) ? JSON.parseObject(data) : null;
        return json != null && BUSINESS.equals(json.getString("businessId")) ? json : null;
    }

    private void tell(Consumer<TRTCVoiceRoomDelegate> event) {
        // Events are delivered synchronously on the caller's thread and dropped when no delegate
        // is set.
        if (mDelegate != null) {
            event.accept(mDelegate);
        }
    }

    /** An IM answer as the room's: 0 after then (if any) on success, else the SDK's code and text. */
    private static <T> Answer<T> done(ActionCallback callback, Runnable then) {
        return new Answer<>(callback, then);
    }

    /**
     * Implements both IM callback kinds, so one object answers void and valued calls. Any value is
     * ignored, and then runs before the caller hears 0.
     */
    private static final class Answer<T> implements V2TIMCallback, V2TIMValueCallback<T> {
        private final ActionCallback callback;
        private final Runnable then;

        Answer(ActionCallback callback, Runnable then) {
            this.callback = callback;
            this.then = then;
        }

        @Override
        public void onSuccess() {
            if (then != null) {
                then.run();
            }
            callback.onCallback(0, "success");
        }

        @Override
        public void onSuccess(T value) {
            onSuccess();
        }

        @Override
        public void onError(int code, String desc) {
            callback.onCallback(code, desc);
        }
    }
}
