/*
 * Bridges voice room SDK events to a single Weex JS callback. getListener builds one anonymous
 * delegate on first use. Each handler reads the current callback field when its event fires and
 * returns at once if none is set. Otherwise it fills a new JSONObject with an eventType string and
 * the event's arguments, converting SDK records through the shared RYTrtcVoiceRoomDataModel, and
 * sends it with invokeAndKeepAlive so the same callback can fire again. Volume updates also need
 * the isUserVolume flag; the delegate, the callback and the flag can be set in any order.
 */
package com.garviren.tencentimpro;

import com.alibaba.fastjson.JSONObject;
import com.garviren.tencentimpro.model.voiceRoom.TRTCVoiceRoomDef;
import com.garviren.tencentimpro.model.voiceRoom.TRTCVoiceRoomDelegate;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.trtc.TRTCCloudDef;

import java.util.List;

/**
 * Turns voice room delegate events into JSON messages that carry an "eventType" field, the same
 * payloads RYVoiceRoomModule sends. All of them are sent through one callback that stays alive for
 * repeated events.
 */
public class RYVoiceRoomListener {

    /**
     * Holds the cached delegate, which is null until getListener first runs and is never reset
     * afterwards. The room SDK therefore keeps talking to the same object while the callback
     * behind it changes.
     */
    private TRTCVoiceRoomDelegate mListener = null;

    /**
     * Read on every event rather than captured when the delegate is built. That is what lets
     * setCallback redirect or silence events after the delegate is registered.
     */
    private JSCallback mVoiceRoomListenCallback;

    /**
     * The converter singleton used for room, seat, user and volume payloads.
     */
    private RYTrtcVoiceRoomDataModel dataModel;

    /**
     * Consulted only by onUserVolumeUpdate.
     */
    private Boolean isUserVolume = false;

    public RYVoiceRoomListener() {

        // Taking the singleton here means every payload uses the same seat-status table as the
        // rest of the voice room code.
        this.dataModel = RYTrtcVoiceRoomDataModel.getInstance();
    }

    /**
     * Can be replaced or set to null at any time; events after a null are dropped silently.
     */
    public void setCallback(JSCallback callback) {

        this.mVoiceRoomListenCallback = callback;
    }

    /**
     * Whether onUserVolumeUpdate events are sent; false (the default) drops them.
     */
    public void setIsUserVolume(Boolean isUserVolume) {

        this.isUserVolume = isUserVolume;
    }

    /**
     * The delegate is created lazily and cached, so repeated calls return the same instance.
     */
    public TRTCVoiceRoomDelegate getListener() {

        // Every handler below follows the same three steps: return on a null callback, build a
        // fresh JSONObject, send it. A new handler must keep the eventType key, because it is the
        // only field that tells events apart in the shared callback.
        if(this.mListener == null) {

            this.mListener = new TRTCVoiceRoomDelegate() {
                @Override
                public void onError(int errorCode, String message) {

                    // Without this check, invokeAndKeepAlive would be called on null and throw
                    // NullPointerException.
                    if(mVoiceRoomListenCallback == null) {

                        return;
                    }

                    JSONObject object = new JSONObject();

                    object.put("eventType", "onError");
                    // Errors and warnings share the code and message keys, so eventType is the
                    // only way the receiver can tell them apart.
                    object.put("code", errorCode);
                    object.put("message", message);

                    // invokeAndKeepAlive, unlike a one-shot invoke, keeps the Weex callback usable
                    // for the next event; with invoke, only the first event would get through.
                    mVoiceRoomListenCallback.invokeAndKeepAlive(object);
                }

                @Override
                public void onWarning(int warningCode, String message) {

                    if(mVoiceRoomListenCallback == null) {

                        return;
                    }

                    JSONObject object = new JSONObject();

                    object.put("eventType", "onWarning");
                    object.put("code", warningCode);
                    object.put("message", message);

                    mVoiceRoomListenCallback.invokeAndKeepAlive(object);
                }

                @Override
                public void onDebugLog(String message) {

                    // Only the raw message is sent, with no code.
                    if(mVoiceRoomListenCallback == null) {

                        return;
                    }

                    JSONObject object = new JSONObject();

                    object.put("eventType", "onDebugLog");
                    object.put("message", message);

                    mVoiceRoomListenCallback.invokeAndKeepAlive(object);
                }

                @Override
                public void onRoomDestroy(String roomId) {

                    // The callback stays set after a room is destroyed, so events from a later
                    // room keep arriving through it.
                    if(mVoiceRoomListenCallback == null) {

                        return;
                    }

                    JSONObject object = new JSONObject();

                    object.put("eventType", "onRoomDestroy");
                    object.put("roomId", roomId);

                    mVoiceRoomListenCallback.invokeAndKeepAlive(object);
                }

                @Override
                public void onRoomInfoChange(TRTCVoiceRoomDef.RoomInfo roomInfo) {

                    if(mVoiceRoomListenCallback == null) {

                        return;
                    }

                    JSONObject object = new JSONObject();

                    object.put("eventType", "onRoomInfoChange");
                    // Nested under roomInfo as the six-key object from jsRoomInfo rather than
                    // flattened into the event.
                    object.put("roomInfo", RYVoiceRoomListener.this.dataModel.jsRoomInfo(roomInfo));

                    mVoiceRoomListenCallback.invokeAndKeepAlive(object);
                }

                @Override
                public void onSeatListChange(List<TRTCVoiceRoomDef.SeatInfo> seatInfoList) {

                    if(mVoiceRoomListenCallback == null) {

                        return;
                    }

                    JSONObject object = new JSONObject();

                    object.put("eventType", "onSeatListChange");
                    // The whole seat list is resent on each change. jsSeatInfoList turns each
                    // status into its SEAT_STATUS index, so a used seat arrives as 1 and an
                    // unknown status as -1.
                    object.put("seatInfoList", RYVoiceRoomListener.this.dataModel.jsSeatInfoList(seatInfoList));

                    mVoiceRoomListenCallback.invokeAndKeepAlive(object);
                }

                @Override
                public void onAnchorEnterSeat(int index, TRTCVoiceRoomDef.UserInfo userInfo) {

                    if(mVoiceRoomListenCallback == null) {

                        return;
                    }

                    JSONObject object = new JSONObject();

                    object.put("eventType", "onAnchorEnterSeat");
                    // The seat index is passed through from the SDK unchanged, and userInfo is the
                    // three-key object from jsUserInfo.
                    object.put("index", index);
                    object.put("userInfo", RYVoiceRoomListener.this.dataModel.jsUserInfo(userInfo));

                    mVoiceRoomListenCallback.invokeAndKeepAlive(object);
                }

                @Override
                public void onAnchorLeaveSeat(int index, TRTCVoiceRoomDef.UserInfo userInfo) {

                    if(mVoiceRoomListenCallback == null) {

                        return;
                    }

                    JSONObject object = new JSONObject();

                    object.put("eventType", "onAnchorLeaveSeat");
                    // Same payload shape as onAnchorEnterSeat, so one reader on the JS side can
                    // handle both.
                    object.put("index", index);
                    object.put("userInfo", RYVoiceRoomListener.this.dataModel.jsUserInfo(userInfo));

                    mVoiceRoomListenCallback.invokeAndKeepAlive(object);
                }

                @Override
                public void onSeatMute(int index, boolean isMute) {

                    if(mVoiceRoomListenCallback == null) {

                        return;
                    }

                    JSONObject object = new JSONObject();

                    object.put("eventType", "onSeatMute");
                    // Seat-level mute is keyed by seat index with the key isMute.
                    // onUserMicrophoneMute below is keyed by userId and uses the key mute instead.
                    object.put("index", index);
                    object.put("isMute", isMute);

                    mVoiceRoomListenCallback.invokeAndKeepAlive(object);
                }

                @Override
                public void onUserMicrophoneMute(String userId, boolean mute) {

                    if(mVoiceRoomListenCallback == null) {

                        return;
                    }

                    JSONObject object = new JSONObject();

                    object.put("eventType", "onUserMicrophoneMute");
                    object.put("userId", userId);
                    object.put("mute", mute);

                    mVoiceRoomListenCallback.invokeAndKeepAlive(object);
                }

                @Override
                public void onSeatClose(int index, boolean isClose) {

                    if(mVoiceRoomListenCallback == null) {

                        return;
                    }

                    JSONObject object = new JSONObject();

                    object.put("eventType", "onSeatClose");
                    // Same shape as onSeatMute, with isClose in place of isMute.
                    object.put("index", index);
                    object.put("isClose", isClose);

                    mVoiceRoomListenCallback.invokeAndKeepAlive(object);
                }

                @Override
                public void onAudienceEnter(TRTCVoiceRoomDef.UserInfo userInfo) {

                    if(mVoiceRoomListenCallback == null) {

                        return;
                    }

                    JSONObject object = new JSONObject();

                    object.put("eventType", "onAudienceEnter");
                    // Audience events carry only userInfo, with no seat index.
                    object.put("userInfo", RYVoiceRoomListener.this.dataModel.jsUserInfo(userInfo));

                    mVoiceRoomListenCallback.invokeAndKeepAlive(object);
                }

                @Override
                public void onAudienceExit(TRTCVoiceRoomDef.UserInfo userInfo) {

                    if(mVoiceRoomListenCallback == null) {

                        return;
                    }

                    JSONObject object = new JSONObject();

                    object.put("eventType", "onAudienceExit");
                    object.put("userInfo", RYVoiceRoomListener.this.dataModel.jsUserInfo(userInfo));

                    mVoiceRoomListenCallback.invokeAndKeepAlive(object);
                }

                @Override
                public void onUserVolumeUpdate(List<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {

                    // Volume reports come every few hundred ms; they reach JS only when
                    // setVoiceRoomListener asked for them with isUserVolume.
                    if(mVoiceRoomListenCallback == null || !isUserVolume) {

                        return;
                    }

                    // userVolumeList holds {userId, volume} objects in SDK order, and totalVolume
                    // is passed through unchanged.
                    JSONObject object = new JSONObject();

                    object.put("eventType", "onUserVolumeUpdate");
                    object.put("userVolumeList", RYVoiceRoomListener.this.dataModel.jsVolumeInfoList(userVolumes));
                    object.put("totalVolume", totalVolume);

                    mVoiceRoomListenCallback.invokeAndKeepAlive(object);
                }

                @Override
                public void onRecvRoomTextMsg(String message, TRTCVoiceRoomDef.UserInfo userInfo) {

                    if(mVoiceRoomListenCallback == null) {

                        return;
                    }

                    JSONObject object = new JSONObject();

                    object.put("eventType", "onRecvRoomTextMsg");
                    // The text is passed through without parsing, and the sender arrives as a
                    // nested userInfo object.
                    object.put("message", message);
                    object.put("userInfo", RYVoiceRoomListener.this.dataModel.jsUserInfo(userInfo));

                    mVoiceRoomListenCallback.invokeAndKeepAlive(object);
                }

                @Override
                public void onRecvRoomCustomMsg(String cmd, String message, TRTCVoiceRoomDef.UserInfo userInfo) {

                    if(mVoiceRoomListenCallback == null) {

                        return;
                    }

                    JSONObject object = new JSONObject();

                    object.put("eventType", "onRecvRoomCustomMsg");
                    // cmd and message are passed through unchanged as separate keys, and neither
                    // is parsed here.
                    object.put("cmd", cmd);
                    object.put("message", message);
                    object.put("userInfo", RYVoiceRoomListener.this.dataModel.jsUserInfo(userInfo));

                    mVoiceRoomListenCallback.invokeAndKeepAlive(object);
                }

                @Override
                public void onReceiveNewInvitation(String id, String inviter, String cmd, String content) {

                    if(mVoiceRoomListenCallback == null) {

                        return;
                    }

                    JSONObject object = new JSONObject();

                    object.put("eventType", "onReceiveNewInvitation");
                    // The SDK's invitation id goes out under the key inviteId, which the three
                    // answer events below also use, so JS can match an answer to its invitation.
                    object.put("inviteId", id);
                    object.put("inviter", inviter);
                    object.put("cmd", cmd);
                    object.put("content", content);

                    mVoiceRoomListenCallback.invokeAndKeepAlive(object);
                }

                @Override
                public void onInviteeAccepted(String id, String invitee) {

                    if(mVoiceRoomListenCallback == null) {

                        return;
                    }

                    JSONObject object = new JSONObject();

                    // Accepted, rejected and cancelled share the inviteId and invitee keys and
                    // differ only in eventType.
                    object.put("eventType", "onInviteeAccepted");
                    object.put("inviteId", id);
                    object.put("invitee", invitee);

                    mVoiceRoomListenCallback.invokeAndKeepAlive(object);
                }

                @Override
                public void onInviteeRejected(String id, String invitee) {

                    if(mVoiceRoomListenCallback == null) {

                        return;
                    }

                    JSONObject object = new JSONObject();

                    object.put("eventType", "onInviteeRejected");
                    // A rejection is reported without any data from the invitee.
                    object.put("inviteId", id);
                    object.put("invitee", invitee);

                    mVoiceRoomListenCallback.invokeAndKeepAlive(object);
                }

                @Override
                public void onInvitationCancelled(String id, String invitee) {

                    if(mVoiceRoomListenCallback == null) {

                        return;
                    }

                    JSONObject object = new JSONObject();

                    // The SDK's second argument goes out under invitee, the same key the accepted
                    // and rejected events use.
                    object.put("eventType", "onInvitationCancelled");
                    object.put("inviteId", id);
                    object.put("invitee", invitee);

                    mVoiceRoomListenCallback.invokeAndKeepAlive(object);
                }
            };
        }

        return this.mListener;
    }

}
