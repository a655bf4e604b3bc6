/*
 * Turns TRTCMeetingDelegate events into JSON objects tagged with "eventType" and pushes them
 * through one JavaScript callback that is kept alive across calls. The delegate is built lazily on
 * the first getListener call and then reused. setCallback may be called before or after that,
 * because each handler reads mMeetingListenCallback at the moment its event fires. While no
 * callback is set, events are dropped, and users in message events are converted to JSON through
 * RYTrtcMeetingDataModel.
 */
package com.garviren.tencentimpro;

import com.alibaba.fastjson.JSONObject;
import com.garviren.tencentimpro.model.meeting.TRTCMeetingDef;
import com.garviren.tencentimpro.model.meeting.TRTCMeetingDelegate;
import com.taobao.weex.bridge.JSCallback;
import com.tencent.trtc.TRTCCloudDef;

import java.util.List;

public class RYMeetingListener {

    /**
     * Cached delegate: null until getListener first runs, after which that same instance is
     * returned to every caller.
     */
    private TRTCMeetingDelegate mListener = null;

    /**
     * Read at event time by every handler, so replacing or clearing it redirects or silences a
     * delegate that is already installed.
     */
    private JSCallback mMeetingListenCallback;

    private RYTrtcMeetingDataModel dataModel;

    /**
     * Fetches the shared data model once per listener, for converting the userInfo in message
     * events.
     */
    public RYMeetingListener() {

        this.dataModel = RYTrtcMeetingDataModel.getInstance();
    }

    public void setCallback(JSCallback callback) {

        this.mMeetingListenCallback = callback;
    }

    /**
     * Creates the delegate only when none is cached, so repeated calls hand out one object and
     * installing it twice gives no duplicate events.
     */
    public TRTCMeetingDelegate getListener() {

        if(this.mListener == null) {

            this.mListener = new TRTCMeetingDelegate() {
                @Override
                public void onError(int errorCode, String errorMsg) {

                    // This null test opens every handler, so events arriving before setCallback,
                    // or after it is given null, produce no call into JavaScript.
                    if(mMeetingListenCallback == null) {

                        return;
                    }

                    JSONObject object = new JSONObject();

                    object.put("eventType", "onError");
                    object.put("code", errorCode);
                    object.put("message", errorMsg);

                    // invokeAndKeepAlive keeps the callback usable for the next event, where a
                    // plain invoke would be one-shot. Example: errorCode 5 with "x" sends
                    // {"eventType":"onError","code":5,"message":"x"}.
                    mMeetingListenCallback.invokeAndKeepAlive(object);
                }

                @Override
                public void onRoomDestroy(String roomId) {

                    if(mMeetingListenCallback == null) {

                        return;
                    }

                    JSONObject object = new JSONObject();

                    object.put("eventType", "onRoomDestroy");
                    object.put("roomId", roomId);

                    mMeetingListenCallback.invokeAndKeepAlive(object);
                }

                @Override
                public void onNetworkQuality(TRTCCloudDef.TRTCQuality localQuality, List<TRTCCloudDef.TRTCQuality> remoteQuality) {

                    if(mMeetingListenCallback == null) {

                        return;
                    }
                }

                // volume is forwarded unchanged, so JavaScript receives the same scale the SDK
                // reports.
                @Override
                public void onUserVolumeUpdate(String userId, int volume) {

                    if(mMeetingListenCallback == null) {

                        return;
                    }

                    JSONObject object = new JSONObject();

                    object.put("eventType", "onUserVolumeUpdate");
                    object.put("userId", userId);
                    object.put("volume", volume);

                    mMeetingListenCallback.invokeAndKeepAlive(object);
                }

                @Override
                public void onUserEnterRoom(String userId) {

                    if(mMeetingListenCallback == null) {

                        return;
                    }

                    JSONObject object = new JSONObject();

                    object.put("eventType", "onUserEnterRoom");
                    object.put("userId", userId);

                    mMeetingListenCallback.invokeAndKeepAlive(object);
                }

                @Override
                public void onUserLeaveRoom(String userId) {

                    if(mMeetingListenCallback == null) {

                        return;
                    }

                    JSONObject object = new JSONObject();

                    object.put("eventType", "onUserLeaveRoom");
                    object.put("userId", userId);

                    mMeetingListenCallback.invokeAndKeepAlive(object);
                }

                // available is sent as a JSON boolean. JavaScript gets one event per change, and
                // the audio handler below follows the same shape.
                @Override
                public void onUserVideoAvailable(String userId, boolean available) {

                    if(mMeetingListenCallback == null) {

                        return;
                    }

                    JSONObject object = new JSONObject();

                    object.put("eventType", "onUserVideoAvailable");
                    object.put("userId", userId);
                    object.put("available", available);

                    mMeetingListenCallback.invokeAndKeepAlive(object);
                }

                @Override
                public void onUserAudioAvailable(String userId, boolean available) {

                    if(mMeetingListenCallback == null) {

                        return;
                    }

                    JSONObject object = new JSONObject();

                    object.put("eventType", "onUserAudioAvailable");
                    object.put("userId", userId);
                    object.put("available", available);

                    mMeetingListenCallback.invokeAndKeepAlive(object);
                }

                @Override
                public void onRecvRoomTextMsg(String message, TRTCMeetingDef.UserInfo userInfo) {

                    if(mMeetingListenCallback == null) {

                        return;
                    }

                    // The sender is converted before the event is built, so JavaScript gets a
                    // plain object rather than the SDK type. The custom-message handler reuses the
                    // same conversion.
                    JSONObject jsUserInfo = RYMeetingListener.this.dataModel.jsUserInfo(userInfo);

                    JSONObject object = new JSONObject();

                    object.put("eventType", "onRecvRoomTextMsg");
                    object.put("userInfo", jsUserInfo);
                    object.put("message", message);

                    mMeetingListenCallback.invokeAndKeepAlive(object);
                }

                @Override
                public void onRecvRoomCustomMsg(String cmd, String message, TRTCMeetingDef.UserInfo userInfo) {

                    if(mMeetingListenCallback == null) {

                        return;
                    }

                    JSONObject jsUserInfo = RYMeetingListener.this.dataModel.jsUserInfo(userInfo);

                    JSONObject object = new JSONObject();

                    object.put("eventType", "onRecvRoomCustomMsg");
                    object.put("userInfo", jsUserInfo);
                    // cmd travels next to message in the same object, so one event carries both
                    // the command and its payload.
                    object.put("cmd", cmd);
                    object.put("message", message);

                    mMeetingListenCallback.invokeAndKeepAlive(object);
                }

                // The screen-capture events carry only their eventType, except
                // onScreenCaptureStopped, which adds reason.
                @Override
                public void onScreenCaptureStarted() {

                    if(mMeetingListenCallback == null) {

                        return;
                    }

                    JSONObject object = new JSONObject();

                    object.put("eventType", "onScreenCaptureStarted");

                    mMeetingListenCallback.invokeAndKeepAlive(object);
                }

                @Override
                public void onScreenCapturePaused() {

                    if(mMeetingListenCallback == null) {

                        return;
                    }

                    JSONObject object = new JSONObject();

                    object.put("eventType", "onScreenCapturePaused");

                    mMeetingListenCallback.invokeAndKeepAlive(object);
                }

                @Override
                public void onScreenCaptureResumed() {

                    if(mMeetingListenCallback == null) {

                        return;
                    }

                    JSONObject object = new JSONObject();

                    object.put("eventType", "onScreenCaptureResumed");

                    mMeetingListenCallback.invokeAndKeepAlive(object);
                }

                @Override
                public void onScreenCaptureStopped(int reason) {

                    if(mMeetingListenCallback == null) {

                        return;
                    }

                    JSONObject object = new JSONObject();

                    object.put("eventType", "onScreenCaptureStopped");
                    // reason is the SDK's integer, passed through as it is.
                    object.put("reason", reason);

                    mMeetingListenCallback.invokeAndKeepAlive(object);
                }
            };
        }

        return this.mListener;
    }

}
