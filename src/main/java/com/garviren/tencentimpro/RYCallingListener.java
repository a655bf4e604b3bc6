/*
 * Passes calling events to JS. getListener builds one delegate on first use. Each of its event
 * methods, when a callback is set, fills a JSON object with an eventType and the event's arguments
 * and hands it to invokeAndKeepAlive, so one JS callback receives every event. The callback and
 * the volume flag are read when an event fires, so setCallback and setIsUserVolume take effect
 * whether they are called before or after getListener. Events that carry one user id, or none, go
 * through the shared sendUser helper.
 */
package com.garviren.tencentimpro;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garviren.tencentimpro.model.calling.TRTCCallingDelegate;
import com.taobao.weex.bridge.JSCallback;

import java.util.List;
import java.util.Map;

/**
 * Turns calling delegate events into JSON messages that carry an "eventType" field, one key per
 * argument, all sent through one callback that stays alive. Volume events are sent only when
 * setIsUserVolume(true) was called.
 */
public class RYCallingListener {

    /**
     * Null until the first getListener call, then the same delegate for the life of this object.
     */
    private TRTCCallingDelegate mListener = null;

    /**
     * While this is null, every event is dropped rather than queued.
     */
    private JSCallback mCallingListenCallback;

    /**
     * Volume reports are dropped while this is false, which is its starting value.
     */
    private Boolean isUserVolume = false;

    private RYTrtcCallingDataModel dataModel;

    public RYCallingListener() {

        // The shared calling data model, used to send call types to JS as JS numbers.
        this.dataModel = RYTrtcCallingDataModel.getInstance();
    }

    public void setCallback(JSCallback callback) {

        this.mCallingListenCallback = callback;
    }

    public void setIsUserVolume(Boolean isUserVolume) {

        this.isUserVolume = isUserVolume;
    }

    /**
     * Built once and cached; it reads the current callback and volume flag when an event fires.
     */
    public TRTCCallingDelegate getListener() {

        if(this.mListener == null) {

            this.mListener = new TRTCCallingDelegate() {
                @Override
                public void onError(int code, String msg) {

                    if(mCallingListenCallback == null) {

                        return;
                    }

                    JSONObject object = new JSONObject();

                    object.put("eventType", "onError");
                    object.put("code", code);
                    object.put("msg", msg);

                    // The error text goes under the key msg.
                    mCallingListenCallback.invokeAndKeepAlive(object);
                }

                @Override
                public void onInvited(String sponsor, List<String> userIdList, boolean isFromGroup, int callType) {

                    if(mCallingListenCallback == null) {

                        return;
                    }

                    JSONArray jsUserIdList = new JSONArray();

                    // Copies the ids into a JSON array in the same order; the SDK list itself is
                    // not sent.
                    jsUserIdList.addAll(userIdList);

                    // For callType, jsCallType gives 0 for an audio call, 1 for a video call and
                    // -1 for any other value.
                    JSONObject object = new JSONObject();

                    object.put("eventType", "onInvited");
                    object.put("sponsor", sponsor);
                    object.put("userIdList", jsUserIdList);
                    object.put("isFromGroup", isFromGroup);
                    // The call type reaches JS in the JS numbering (README, "JS numbering: calling").
                    object.put("callType", RYCallingListener.this.dataModel.jsCallType(callType));

                    mCallingListenCallback.invokeAndKeepAlive(object);
                }

                @Override
                public void onReject(String userId) {

                    // Every event whose only argument is a user id builds its message in sendUser.
                    this.sendUser("onReject", userId);
                }

                @Override
                public void onNoResp(String userId) {

                    this.sendUser("onNoResp", userId);
                }

                @Override
                public void onLineBusy(String userId) {

                    this.sendUser("onLineBusy", userId);
                }

                @Override
                public void onCallingCancel() {

                    // With no argument, the message holds eventType alone, because sendUser leaves
                    // userId out when it is null.
                    this.sendUser("onCallingCancel", null);
                }

                @Override
                public void onCallingTimeout() {

                    this.sendUser("onCallingTimeout", null);
                }

                @Override
                public void onUserEnter(String userId) {

                    this.sendUser("onUserEnter", userId);
                }

                @Override
                public void onUserLeave(String userId) {

                    this.sendUser("onUserLeave", userId);
                }

                @Override
                public void onCallEnd() {

                    this.sendUser("onCallEnd", null);
                }

                @Override
                public void onUserVideoAvailable(String userId, boolean available) {

                    if(mCallingListenCallback == null) {

                        return;
                    }

                    JSONObject object = new JSONObject();

                    object.put("eventType", "onUserVideoAvailable");
                    object.put("userId", userId);
                    // available is sent as the boolean received; each change arrives as a separate
                    // message.
                    object.put("available", available);

                    mCallingListenCallback.invokeAndKeepAlive(object);
                }

                @Override
                public void onUserAudioAvailable(String userId, boolean available) {

                    if(mCallingListenCallback == null) {

                        return;
                    }

                    JSONObject object = new JSONObject();

                    object.put("eventType", "onUserAudioAvailable");
                    object.put("userId", userId);
                    object.put("available", available);

                    mCallingListenCallback.invokeAndKeepAlive(object);
                }

                @Override
                public void onUserVoiceVolume(Map<String, Integer> volumeMap) {

                    // Both conditions must hold: a set callback is not enough until
                    // setIsUserVolume(true) has been called.
                    if(mCallingListenCallback == null || !isUserVolume) {

                        return;
                    }

                    JSONObject volumes = new JSONObject();

                    // Copies each user id with its volume, so {u1: 40} arrives as volumeMap {u1:
                    // 40} under eventType onUserVoiceVolume.
                    volumes.putAll(volumeMap);

                    JSONObject object = new JSONObject();

                    object.put("eventType", "onUserVoiceVolume");
                    object.put("volumeMap", volumes);

                    mCallingListenCallback.invokeAndKeepAlive(object);
                }

                /**
                 * An event whose only argument is a user id, or that has none (userId null).
                 */
                private void sendUser(String eventType, String userId) {

                    if(mCallingListenCallback == null) {

                        return;
                    }

                    JSONObject object = new JSONObject();

                    object.put("eventType", eventType);

                    // A null id leaves the key absent, so JS can test whether userId exists
                    // instead of comparing it with null.
                    if(userId != null) {

                        object.put("userId", userId);
                    }

                    mCallingListenCallback.invokeAndKeepAlive(object);
                }
            };
        }

        return this.mListener;
    }

}
