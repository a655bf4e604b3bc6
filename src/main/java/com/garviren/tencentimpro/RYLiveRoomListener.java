/*
 * Passes live-room events to JS. getListener builds one delegate on first use. Each event method,
 * when a callback is set, puts an eventType and the event's arguments into a JSON object and sends
 * it with invokeAndKeepAlive, so one JS callback receives every event. User info arguments are
 * converted by jsLiveUserInfo of the live-room data model before sending. The callback field is
 * read when an event fires, so setCallback may be called before or after getListener; until it is
 * called, every event is dropped.
 */
package com.garviren.tencentimpro;

import com.alibaba.fastjson.JSONObject;
import com.garviren.tencentimpro.model.liveRoom.TRTCLiveRoomDef;
import com.garviren.tencentimpro.model.liveRoom.TRTCLiveRoomDelegate;
import com.taobao.weex.bridge.JSCallback;

/**
 * Turns live-room delegate events into JSON messages that carry an "eventType" field and one key
 * per argument. All of them are sent through one callback that stays alive for repeated events.
 */
public class RYLiveRoomListener {

    /**
     * Null until the first getListener call; after that, every call returns this same delegate.
     */
    private TRTCLiveRoomDelegate mListener = null;

    /**
     * The single JS callback for all events; replacing it redirects later events but does not
     * replay earlier ones.
     */
    private JSCallback mLiveRoomListenCallback;

    /**
     * The shared singleton from RYTrtcLiveRoomDataModel, used only to turn user info objects into
     * JSON.
     */
    private RYTrtcLiveRoomDataModel dataModel;

    /**
     * Takes the shared live-room data model used to convert user info into JSON.
     */
    public RYLiveRoomListener() {

        this.dataModel = RYTrtcLiveRoomDataModel.getInstance();
    }

    /**
     * Can be called at any time; events go through whichever callback is current when they fire.
     */
    public void setCallback(JSCallback callback) {

        this.mLiveRoomListenCallback = callback;
    }

    /**
     * The delegate is created once and cached, so repeated calls return the same instance, which
     * keeps reading the current callback field.
     */
    public TRTCLiveRoomDelegate getListener() {

        if(this.mListener == null) {

            this.mListener = new TRTCLiveRoomDelegate() {
                @Override
                public void onError(int code, String message) {

                    // With no callback, the event is discarded and nothing is buffered.
                    if(mLiveRoomListenCallback == null) {

                        return;
                    }

                    JSONObject object = new JSONObject();

                    object.put("eventType", "onError");
                    object.put("code", code);
                    // Here the error text goes under the key message, while the calling listener
                    // uses msg, so JS code that handles both must read different keys.
                    object.put("message", message);

                    mLiveRoomListenCallback.invokeAndKeepAlive(object);
                }

                @Override
                public void onRoomDestroy(String roomId) {

                    if(mLiveRoomListenCallback == null) {

                        return;
                    }

                    JSONObject object = new JSONObject();

                    object.put("eventType", "onRoomDestroy");
                    // roomId is sent as received, with no other room state.
                    object.put("roomId", roomId);

                    mLiveRoomListenCallback.invokeAndKeepAlive(object);
                }

                @Override
                public void onAnchorEnter(String userId) {

                    if(mLiveRoomListenCallback == null) {

                        return;
                    }

                    JSONObject object = new JSONObject();

                    object.put("eventType", "onAnchorEnter");
                    // Anchor events carry only the user id, not a converted user info object.
                    object.put("userId", userId);

                    mLiveRoomListenCallback.invokeAndKeepAlive(object);
                }

                @Override
                public void onAnchorExit(String userId) {

                    if(mLiveRoomListenCallback == null) {

                        return;
                    }

                    // Mirrors onAnchorEnter with its own eventType.
                    JSONObject object = new JSONObject();

                    object.put("eventType", "onAnchorExit");
                    object.put("userId", userId);

                    mLiveRoomListenCallback.invokeAndKeepAlive(object);
                }

                @Override
                public void onAudienceEnter(TRTCLiveRoomDef.TRTCLiveUserInfo userInfo) {

                    if(mLiveRoomListenCallback == null) {

                        return;
                    }

                    // The conversion runs after the callback check, so no JSON is built when
                    // nobody is listening.
                    JSONObject jsUserInfo = RYLiveRoomListener.this.dataModel.jsLiveUserInfo(userInfo);

                    JSONObject object = new JSONObject();

                    object.put("eventType", "onAudienceEnter");
                    object.put("userInfo", jsUserInfo);

                    mLiveRoomListenCallback.invokeAndKeepAlive(object);
                }

                @Override
                public void onAudienceExit(TRTCLiveRoomDef.TRTCLiveUserInfo userInfo) {

                    if(mLiveRoomListenCallback == null) {

                        return;
                    }

                    // Same layout as onAudienceEnter, with eventType onAudienceExit so JS can tell
                    // the two apart.
                    JSONObject jsUserInfo = RYLiveRoomListener.this.dataModel.jsLiveUserInfo(userInfo);

                    JSONObject object = new JSONObject();

                    object.put("eventType", "onAudienceExit");
                    object.put("userInfo", jsUserInfo);

                    mLiveRoomListenCallback.invokeAndKeepAlive(object);
                }

                @Override
                public void onUserVideoAvailable(String userId, boolean available) {

                    if(mLiveRoomListenCallback == null) {

                        return;
                    }

                    JSONObject object = new JSONObject();

                    object.put("eventType", "onUserVideoAvailable");
                    object.put("userId", userId);
                    // available is the boolean as received; each change arrives as a separate
                    // message.
                    object.put("available", available);

                    mLiveRoomListenCallback.invokeAndKeepAlive(object);
                }

                @Override
                public void onRequestJoinAnchor(TRTCLiveRoomDef.TRTCLiveUserInfo userInfo, String reason, int timeout) {

                    if(mLiveRoomListenCallback == null) {

                        return;
                    }

                    JSONObject jsUserInfo = RYLiveRoomListener.this.dataModel.jsLiveUserInfo(userInfo);

                    JSONObject object = new JSONObject();

                    object.put("eventType", "onRequestJoinAnchor");
                    object.put("userInfo", jsUserInfo);
                    object.put("reason", reason);
                    // reason and timeout are passed through unconverted, so JS receives the SDK's
                    // timeout number unchanged.
                    object.put("timeout", timeout);

                    mLiveRoomListenCallback.invokeAndKeepAlive(object);
                }

                @Override
                public void onKickoutJoinAnchor() {

                    if(mLiveRoomListenCallback == null) {

                        return;
                    }

                    JSONObject object = new JSONObject();

                    // This event has no arguments, so the message is just {"eventType":
                    // "onKickoutJoinAnchor"}.
                    object.put("eventType", "onKickoutJoinAnchor");

                    mLiveRoomListenCallback.invokeAndKeepAlive(object);
                }

                @Override
                public void onRequestRoomPK(TRTCLiveRoomDef.TRTCLiveUserInfo userInfo, int timeout) {

                    if(mLiveRoomListenCallback == null) {

                        return;
                    }

                    JSONObject jsUserInfo = RYLiveRoomListener.this.dataModel.jsLiveUserInfo(userInfo);

                    JSONObject object = new JSONObject();

                    object.put("eventType", "onRequestRoomPK");
                    object.put("userInfo", jsUserInfo);
                    // Like onRequestJoinAnchor, but with no reason key.
                    object.put("timeout", timeout);

                    mLiveRoomListenCallback.invokeAndKeepAlive(object);
                }

                @Override
                public void onQuitRoomPK() {

                    if(mLiveRoomListenCallback == null) {

                        return;
                    }

                    JSONObject object = new JSONObject();

                    // Carries only eventType, like onKickoutJoinAnchor.
                    object.put("eventType", "onQuitRoomPK");

                    mLiveRoomListenCallback.invokeAndKeepAlive(object);
                }

                @Override
                public void onRecvRoomTextMsg(String message, TRTCLiveRoomDef.TRTCLiveUserInfo userInfo) {

                    if(mLiveRoomListenCallback == null) {

                        return;
                    }

                    JSONObject jsUserInfo = RYLiveRoomListener.this.dataModel.jsLiveUserInfo(userInfo);

                    JSONObject object = new JSONObject();

                    object.put("eventType", "onRecvRoomTextMsg");
                    // A text message gives userInfo and message; the text is not parsed.
                    object.put("userInfo", jsUserInfo);
                    object.put("message", message);

                    mLiveRoomListenCallback.invokeAndKeepAlive(object);
                }

                @Override
                public void onRecvRoomCustomMsg(String cmd, String message, TRTCLiveRoomDef.TRTCLiveUserInfo userInfo) {

                    if(mLiveRoomListenCallback == null) {

                        return;
                    }

                    JSONObject jsUserInfo = RYLiveRoomListener.this.dataModel.jsLiveUserInfo(userInfo);

                    JSONObject object = new JSONObject();

                    object.put("eventType", "onRecvRoomCustomMsg");
                    object.put("userInfo", jsUserInfo);
                    // cmd and message both go through as strings, so any decoding of a custom
                    // message is left to JS.
                    object.put("cmd", cmd);
                    object.put("message", message);

                    mLiveRoomListenCallback.invokeAndKeepAlive(object);
                }
            };
        }

        // Returns the cached delegate, including on calls made after the callback changes.
        return this.mListener;
    }

}
