/*
 * Exposes a Tencent voice-chat room and IM user profile operations to Weex JavaScript. Each JS
 * call is checked, turned into arguments for the shared TRTCVoiceRoom or V2TIMManager, and its
 * asynchronous result is sent back through the JS callback. init must run first: it does the auth
 * check and fetches the singletons that the other methods use. One JS callback registered by
 * setVoiceRoomListener receives every room event, tagged with an eventType. Results share a few
 * JSON shapes: {status:true} on success, {code:110,msg} for bad parameters or failed auth, SDK
 * codes on SDK failure, and code 911 for local lookup failures.
 */
package com.garviren.tencentimpro;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garviren.tencentimpro.model.voiceRoom.TRTCVoiceRoom;
import com.garviren.tencentimpro.model.voiceRoom.TRTCVoiceRoomCallback;
import com.garviren.tencentimpro.model.voiceRoom.TRTCVoiceRoomDef;
import com.garviren.tencentimpro.model.voiceRoom.TRTCVoiceRoomDelegate;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMUserFullInfo;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.trtc.TRTCCloudDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RYVoiceRoomModule extends WXModule {
    /**
     * Converts IM SDK values such as login status, gender, friend allow type, custom info and full
     * user info to and from JS form. It is assigned in init only after auth succeeds.
     */
    private RYVoiceRoomModuleDataModel moduleDataModel;
    /**
     * Converts TRTCVoiceRoomDef room, seat, user and volume objects into JSON for listener events
     * and query results. It is fetched in init alongside moduleDataModel.
     */
    private RYTrtcVoiceRoomDataModel dataModel;
    /**
     * Holds the result of the checkAuth call in init. It stays unassigned until init runs, and
     * every guarded method answers with code 110 and returns early when it is false.
     */
    private Boolean isAuth;
    /**
     * The shared voice room instance taken from TRTCVoiceRoom.sharedInstance in init. All room,
     * login and delegate calls go through it, and init is the only place that assigns it.
     */
    private TRTCVoiceRoom mVoiceRoom;
    /**
     * Delegate passed to the room SDK. Each setVoiceRoomListener call builds a new one and
     * replaces the one held here.
     */
    private TRTCVoiceRoomDelegate mVoiceRoomDelegate;
    /**
     * The single kept-alive JS callback that every room event is forwarded to.
     * removeVoiceRoomListener sets it to null, which makes each delegate method drop its event.
     */
    private JSCallback voiceRoomListenCallback;

    // 一、初始化--------------------------------------------------------------------------------------------------------
    @JSMethod(uiThread = false)
    public void init(JSONObject param, JSCallback callback) {
        // The boolean result is ignored. Any permission request runs asynchronously, so init goes
        // on with auth whether or not the user has granted anything yet.
        checkPermission();
        // Without sdkAppId the caller gets {code:110,msg} and nothing else in this method runs, so
        // isAuth and the singletons stay unassigned.
        if (!param.containsKey("sdkAppId")) {
            callbackParam(callback, "sdkAppId参数为必填");
            return;
        }
        int sdkAppId = param.getIntValue("sdkAppId");
        String packageName = mWXSDKInstance.getContext().getPackageName();
        // The auth request body carries the app id, the host app's package name and the fixed
        // module tag "impro".
        JSONObject authParam = new JSONObject();
        authParam.put("sdkAppId", sdkAppId);
        authParam.put("packageName", packageName);
        authParam.put("module", "impro");
        String authPath;
        // The caller may override the auth endpoint path. If authPath is absent, the default path
        // is used.
        if (param.containsKey("authPath")) {
            authPath = param.getString("authPath");
        } else {
            authPath = "/app/impro/auth";
        }
        // The auth result is cached in isAuth and gates every later call that checks it. On
        // failure the method returns before the singletons are fetched.
        isAuth = RYIMProUtils.getInstance().checkAuth(authPath, authParam);
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        // The data models and the voice room singleton are fetched only after auth passes, so
        // later calls depend on a successful init.
        moduleDataModel = RYVoiceRoomModuleDataModel.getInstance();
        dataModel = RYTrtcVoiceRoomDataModel.getInstance();
        mVoiceRoom = TRTCVoiceRoom.sharedInstance(mWXSDKInstance.getContext());
        callbackSucc(callback);
    }

    // 二、监听器--------------------------------------------------------------------------------------------------------
    // 1、设置监听器
    @JSMethod(uiThread = false)
    public void setVoiceRoomListener(JSONObject param, JSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        // The callback is stored before the delegate is built because each delegate method reads
        // this field at event time, not at creation time.
        voiceRoomListenCallback = callback;
        // Every override follows one pattern: return early if no callback is registered, build a
        // JSON object with an eventType plus the event's fields, then call invokeAndKeepAlive so
        // the same JS callback can fire many times.
        mVoiceRoomDelegate = new TRTCVoiceRoomDelegate() {
            @Override
            public void onError(int errorCode, String message) {
                // This null check lets events that arrive after removeVoiceRoomListener be dropped
                // quietly instead of reaching a callback that is gone.
                if (voiceRoomListenCallback == null) {
                    return;
                }
                JSONObject jsonObject = new JSONObject();

                // Each event becomes, for example, {eventType:"onError", code:<SDK error code>,
                // message:<text>}. JS tells the events apart by eventType.
                jsonObject.put("eventType", "onError");
                jsonObject.put("code", errorCode);
                jsonObject.put("message", message);

                voiceRoomListenCallback.invokeAndKeepAlive(jsonObject);
            }

            @Override
            public void onWarning(int warningCode, String message) {
                if (voiceRoomListenCallback == null) {
                    return;
                }
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("eventType", "onWarning");
                jsonObject.put("code", warningCode);
                jsonObject.put("message", message);

                voiceRoomListenCallback.invokeAndKeepAlive(jsonObject);
            }

            @Override
            public void onDebugLog(String message) {
                if (voiceRoomListenCallback == null) {
                    return;
                }
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("eventType", "onDebugLog");
                jsonObject.put("message", message);

                voiceRoomListenCallback.invokeAndKeepAlive(jsonObject);
            }

            @Override
            public void onRoomDestroy(String roomId) {
                if (voiceRoomListenCallback == null) {
                    return;
                }
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("eventType", "onRoomDestroy");
                jsonObject.put("roomId", roomId);

                voiceRoomListenCallback.invokeAndKeepAlive(jsonObject);
            }

            @Override
            public void onRoomInfoChange(TRTCVoiceRoomDef.RoomInfo roomInfo) {
                if (voiceRoomListenCallback == null) {
                    return;
                }
                // The SDK room object is converted by dataModel before it is nested under the
                // roomInfo key.
                JSONObject roomInfoJSON = dataModel.jsRoomInfo(roomInfo);
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("eventType", "onRoomInfoChange");
                jsonObject.put("roomInfo", roomInfoJSON);

                voiceRoomListenCallback.invokeAndKeepAlive(jsonObject);
            }

            @Override
            public void onSeatListChange(List<TRTCVoiceRoomDef.SeatInfo> seatInfoList) {
                if (voiceRoomListenCallback == null) {
                    return;
                }
                // The whole seat list is converted into one JSON array, so JS receives a full
                // snapshot of the seats rather than a single change.
                JSONArray seatInfoListJsonArray = dataModel.jsSeatInfoList(seatInfoList);
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("eventType", "onSeatListChange");
                jsonObject.put("seatInfoList", seatInfoListJsonArray);

                voiceRoomListenCallback.invokeAndKeepAlive(jsonObject);
            }

            @Override
            public void onAnchorEnterSeat(int index, TRTCVoiceRoomDef.UserInfo userInfo) {
                if (voiceRoomListenCallback == null) {
                    return;
                }
                // Seat enter and leave events carry the seat index together with the converted
                // user, so JS can update that one seat.
                JSONObject userInfoJSON = dataModel.jsUserInfo(userInfo);
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("eventType", "onAnchorEnterSeat");
                jsonObject.put("index", index);
                jsonObject.put("userInfo", userInfoJSON);

                voiceRoomListenCallback.invokeAndKeepAlive(jsonObject);
            }

            @Override
            public void onAnchorLeaveSeat(int index, TRTCVoiceRoomDef.UserInfo userInfo) {
                if (voiceRoomListenCallback == null) {
                    return;
                }
                JSONObject userInfoJSON = dataModel.jsUserInfo(userInfo);
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("eventType", "onAnchorLeaveSeat");
                jsonObject.put("index", index);
                jsonObject.put("userInfo", userInfoJSON);

                voiceRoomListenCallback.invokeAndKeepAlive(jsonObject);
            }

            @Override
            public void onSeatMute(int index, boolean isMute) {
                if (voiceRoomListenCallback == null) {
                    return;
                }
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("eventType", "onSeatMute");
                jsonObject.put("index", index);
                // isMute is passed through as given; the event carries the seat index and flag and
                // no user data.
                jsonObject.put("isMute", isMute);

                voiceRoomListenCallback.invokeAndKeepAlive(jsonObject);
            }

            @Override
            public void onUserMicrophoneMute(String userId, boolean mute) {
                if (voiceRoomListenCallback == null) {
                    return;
                }
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("eventType", "onUserMicrophoneMute");
                jsonObject.put("userId", userId);
                // This event is keyed by userId rather than by seat index.
                jsonObject.put("mute", mute);

                voiceRoomListenCallback.invokeAndKeepAlive(jsonObject);
            }

            @Override
            public void onSeatClose(int index, boolean isClose) {
                if (voiceRoomListenCallback == null) {
                    return;
                }
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("eventType", "onSeatClose");
                jsonObject.put("index", index);
                // Seat close events mirror onSeatMute, with an index and a boolean.
                jsonObject.put("isClose", isClose);

                voiceRoomListenCallback.invokeAndKeepAlive(jsonObject);
            }

            @Override
            public void onAudienceEnter(TRTCVoiceRoomDef.UserInfo userInfo) {
                if (voiceRoomListenCallback == null) {
                    return;
                }
                // Audience enter and exit events carry only the converted user and no seat index.
                JSONObject userInfoJSON = dataModel.jsUserInfo(userInfo);
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("eventType", "onAudienceEnter");
                jsonObject.put("userInfo", userInfoJSON);

                voiceRoomListenCallback.invokeAndKeepAlive(jsonObject);
            }

            @Override
            public void onAudienceExit(TRTCVoiceRoomDef.UserInfo userInfo) {
                if (voiceRoomListenCallback == null) {
                    return;
                }
                JSONObject userInfoJSON = dataModel.jsUserInfo(userInfo);
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("eventType", "onAudienceExit");
                jsonObject.put("userInfo", userInfoJSON);

                voiceRoomListenCallback.invokeAndKeepAlive(jsonObject);
            }

            @Override
            public void onUserVolumeUpdate(List<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {
                if (voiceRoomListenCallback == null) {
                    return;
                }
                // The per-user volume list is converted to an array and sent together with the
                // room's totalVolume in one event.
                JSONArray userVolumeListJSON = dataModel.jsVolumeInfoList(userVolumes);
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("eventType", "onUserVolumeUpdate");
                jsonObject.put("userVolumeList", userVolumeListJSON);
                jsonObject.put("totalVolume", totalVolume);

                voiceRoomListenCallback.invokeAndKeepAlive(jsonObject);
            }

            @Override
            public void onRecvRoomTextMsg(String message, TRTCVoiceRoomDef.UserInfo userInfo) {
                if (voiceRoomListenCallback == null) {
                    return;
                }
                // Text messages carry the sender's user info converted by dataModel.
                JSONObject userInfoJSON = dataModel.jsUserInfo(userInfo);
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("eventType", "onRecvRoomTextMsg");
                jsonObject.put("message", message);
                jsonObject.put("userInfo", userInfoJSON);

                voiceRoomListenCallback.invokeAndKeepAlive(jsonObject);
            }

            @Override
            public void onRecvRoomCustomMsg(String cmd, String message, TRTCVoiceRoomDef.UserInfo userInfo) {
                if (voiceRoomListenCallback == null) {
                    return;
                }
                // Custom messages add the cmd string next to the message, so JS can route them by
                // command.
                JSONObject userInfoJSON = dataModel.jsUserInfo(userInfo);
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("eventType", "onRecvRoomCustomMsg");
                jsonObject.put("cmd", cmd);
                jsonObject.put("message", message);
                jsonObject.put("userInfo", userInfoJSON);

                voiceRoomListenCallback.invokeAndKeepAlive(jsonObject);
            }

            @Override
            public void onReceiveNewInvitation(String id, String inviter, String cmd, String content) {
                if (voiceRoomListenCallback == null) {
                    return;
                }
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("eventType", "onReceiveNewInvitation");
                // The SDK's invitation id is sent under the key inviteId, here and in the
                // accepted, rejected and cancelled events, so JS can match replies to invitations.
                jsonObject.put("inviteId", id);
                jsonObject.put("inviter", inviter);
                jsonObject.put("cmd", cmd);
                jsonObject.put("content", content);

                voiceRoomListenCallback.invokeAndKeepAlive(jsonObject);
            }

            @Override
            public void onInviteeAccepted(String id, String invitee) {
                if (voiceRoomListenCallback == null) {
                    return;
                }
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("eventType", "onInviteeAccepted");
                jsonObject.put("inviteId", id);
                jsonObject.put("invitee", invitee);

                voiceRoomListenCallback.invokeAndKeepAlive(jsonObject);
            }

            @Override
            public void onInviteeRejected(String id, String invitee) {
                if (voiceRoomListenCallback == null) {
                    return;
                }
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("eventType", "onInviteeRejected");
                jsonObject.put("inviteId", id);
                jsonObject.put("invitee", invitee);

                voiceRoomListenCallback.invokeAndKeepAlive(jsonObject);
            }

            @Override
            public void onInvitationCancelled(String id, String invitee) {
                if (voiceRoomListenCallback == null) {
                    return;
                }
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("eventType", "onInvitationCancelled");
                jsonObject.put("inviteId", id);
                jsonObject.put("invitee", invitee);

                voiceRoomListenCallback.invokeAndKeepAlive(jsonObject);
            }
        };
        // The delegate is installed before confirming. The first call on the kept-alive callback
        // is {status:true} with no eventType, which lets JS tell this confirmation apart from
        // later events.
        mVoiceRoom.setDelegate(mVoiceRoomDelegate);
        JSONObject object = new JSONObject();
        object.put("status", true);
        voiceRoomListenCallback.invokeAndKeepAlive(object);
    }

    // 2、移除监听器
    @JSMethod(uiThread = false)
    public void removeVoiceRoomListener(JSONObject param, JSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        // The delegate is cleared on the SDK side first, so the SDK stops calling it, and then the
        // JS callback reference is dropped. The removal is answered on the separate callback
        // passed to this call, not on the listener callback.
        mVoiceRoom.setDelegate(null);
        if (voiceRoomListenCallback != null) {
            voiceRoomListenCallback = null;
        }
        callbackSucc(callback);
    }

    // 三、核心类方法------------------------------------------------------------------------------------------------------
    // 1、销毁
    @JSMethod(uiThread = false)
    public void destroy(JSONObject param, JSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        // Releases the TRTCVoiceRoom shared instance. mVoiceRoom is assigned only in init, so
        // running init again is what fetches the shared instance into the field.
        TRTCVoiceRoom.destroySharedInstance();
        callbackSucc(callback);
    }

    // 2、登录
    @JSMethod(uiThread = false)
    public void login(JSONObject param, final JSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        // Both the app id and the user id are required before any userSig handling.
        if (!param.containsKey("sdkAppId") || !param.containsKey("userId")) {
            callbackParam(callback, "sdkAppId和userId参数为必填");
            return;
        }
        int sdkAppId = param.getIntValue("sdkAppId");
        String userId = param.getString("userId");
        String userSig;
        // A userSig supplied by the caller is used as is. Otherwise it is fetched through
        // RYIMProUtils from urlPath, or from the default get-usersig path when urlPath is absent.
        if (param.containsKey("userSig")) {
            userSig = param.getString("userSig");
        } else {
            if (!isAuth) {
                callbackParam(callback, "userSig参数为必填");
                return;
            } else {
                String urlPath;
                if (param.containsKey("urlPath")) {
                    urlPath = param.getString("urlPath");
                } else {
                    urlPath = "/app/impro/getusersig";
                }
                userSig = RYIMProUtils.getInstance().getUserSig(urlPath, userId);
            }
        }
        // The login result arrives asynchronously. Code 0 maps to {status:true}, and any other
        // code and message are passed to JS unchanged.
        mVoiceRoom.login(sdkAppId, userId, userSig, new TRTCVoiceRoomCallback.ActionCallback() {
            @Override
            public void onCallback(int code, String msg) {
                if (code == 0) {
                    // 登录成功
                    callbackSucc(callback);
                } else {
                    // 登录失败
                    callbackFail(callback, code, msg);
                }
            }
        });
    }

    // 3、登出操作
    @JSMethod(uiThread = false)
    public void logout(JSONObject param, final JSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        // Follows the same async pattern as login: code 0 means success, and otherwise the SDK's
        // code and message go to JS.
        mVoiceRoom.logout(new TRTCVoiceRoomCallback.ActionCallback() {
            @Override
            public void onCallback(int code, String msg) {
                if (code == 0) {
                    // 登出成功
                    callbackSucc(callback);
                } else {
                    // 登出失败
                    callbackFail(callback, code, msg);
                }
            }
        });
    }

    // 4、修改个人信息
    @JSMethod(uiThread = false)
    public void setSelfProfile(JSONObject param, final JSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        // At least one of the two fields must be present. A missing one is passed to the SDK as
        // null.
        if (!param.containsKey("userName") && !param.containsKey("avatarUrl")) {
            callbackParam(callback, "userName和avatarUrl其中一个参数为必填");
            return;
        }
        String userName = null;
        String avatarUrl = null;
        if (param.containsKey("userName")){
            userName = param.getString("userName");
        }
        if (param.containsKey("avatarUrl")){
            avatarUrl = param.getString("avatarUrl");
        }
        mVoiceRoom.setSelfProfile(userName, avatarUrl, new TRTCVoiceRoomCallback.ActionCallback() {
            @Override
            public void onCallback(int code, String msg) {
                if (code == 0) {
                    // 设置成功
                    callbackSucc(callback);
                } else {
                    // 设置失败
                    callbackFail(callback, code, msg);
                }
            }
        });
    }

    // 5、获取当前登录用户
    @JSMethod(uiThread = false)
    public void getLoginUser(JSONObject param, final JSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        // The logged-in id is read directly from the IM manager. An empty string is treated as
        // nobody logged in and reported with the local failure code 911.
        String loginUserId = V2TIMManager.getInstance().getLoginUser();
        if (loginUserId.length() != 0) {
            JSONObject object = new JSONObject();
            object.put("status", true);
            object.put("userId", loginUserId);
            callback.invoke(object);
        } else {
            callbackFail(callback, "获取登录用户失败");
        }
    }

    // 6、获取登录状态
    @JSMethod(uiThread = false)
    public void getLoginStatus(JSONObject param, final JSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        int loginStatus = V2TIMManager.getInstance().getLoginStatus();
        // The IM SDK status code is mapped to this module's numbering. A negative mapped value
        // counts as unrecognised and yields code 911, while any value of 0 or above is returned.
        int loginStatusRY = moduleDataModel.jsLoginStatus(loginStatus);
        if (loginStatusRY > -1) {
            JSONObject object = new JSONObject();
            object.put("status", true);
            object.put("loginStatus", loginStatusRY);
            callback.invoke(object);
        } else {
            callbackFail(callback, "获取登录状态失败");
        }
    }

    // 7、创建房间
    @JSMethod(uiThread = false)
    public void createRoom(JSONObject param, final JSCallback callback) {
        // Both roomId and the nested roomParam object are required. Their inner fields are not
        // checked one by one.
        if (!param.containsKey("roomId") || !param.containsKey("roomParam")) {
            callbackParam(callback, "roomId和roomParam参数为必填");
            return;
        }
        // 房间号码 int 语音聊天室房间号
        int roomId = param.getIntValue("roomId");
        // roomParam must be a JSON object. The fields below are read from it with fastjson
        // defaults.
        JSONObject roomParamJSON = param.getJSONObject("roomParam");
        // 房间名称 String 语音聊天室房间名称
        String roomName = roomParamJSON.getString("roomName");
        // 房间内麦位最大个数 int 语音聊天室房间内麦位最大个数
        int seatCount = roomParamJSON.getIntValue("seatCount");
        // 是否上麦需要审核 Boolean (缺省为false)
        Boolean needRequest = roomParamJSON.getBooleanValue("needRequest");
        // 语音聊天室内的封面图标 String
        String coverUrl = roomParamJSON.getString("coverUrl");
        TRTCVoiceRoomDef.RoomParam roomParam = new TRTCVoiceRoomDef.RoomParam();
        roomParam.roomName = roomName;
        roomParam.seatCount = seatCount;
        roomParam.needRequest = needRequest;
        roomParam.coverUrl = coverUrl;
        // Room creation reports through the same code 0 or failure pattern as login.
        mVoiceRoom.createRoom(roomId, roomParam, new TRTCVoiceRoomCallback.ActionCallback() {
            @Override
            public void onCallback(int code, String msg) {
                if (code == 0) {
                    // 创建房间成功
                    callbackSucc(callback);
                } else {
                    // 创建房间失败
                    callbackFail(callback, code, msg);
                }
            }
        });
    }

    // 8、销毁房间
    @JSMethod(uiThread = false)
    public void destroyRoom(JSONObject param, final JSCallback callback) {
        // Destroying the room takes no parameters and acts on whatever room mVoiceRoom is
        // currently in.
        mVoiceRoom.destroyRoom(new TRTCVoiceRoomCallback.ActionCallback() {
            @Override
            public void onCallback(int code, String msg) {
                if (code == 0) {
                    // 销毁房间成功
                    callbackSucc(callback);
                } else {
                    // 销毁房间失败
                    callbackFail(callback, code, msg);
                }
            }
        });
    }

    // 9、进入房间
    @JSMethod(uiThread = false)
    public void enterRoom(JSONObject param, final JSCallback callback) {
        if (!param.containsKey("roomId")) {
            callbackParam(callback, "roomId参数为必填");
            return;
        }
        // The id is read as an int. getIntValue yields 0 for a value it cannot convert.
        int roomId = param.getIntValue("roomId");
        mVoiceRoom.enterRoom(roomId, new TRTCVoiceRoomCallback.ActionCallback() {
            @Override
            public void onCallback(int code, String msg) {
                if (code == 0) {
                    // 进入房间成功
                    callbackSucc(callback);
                } else {
                    // 进入房间失败
                    callbackFail(callback, code, msg);
                }
            }
        });
    }

    // 10、退出房间
    @JSMethod(uiThread = false)
    public void exitRoom(JSONObject param, final JSCallback callback) {
        // Leaving the room likewise takes no parameters and uses the current room of mVoiceRoom.
        mVoiceRoom.exitRoom(new TRTCVoiceRoomCallback.ActionCallback() {
            @Override
            public void onCallback(int code, String msg) {
                if (code == 0) {
                    // 退出房间成功
                    callbackSucc(callback);
                } else {
                    // 退出房间失败
                    callbackFail(callback, code, msg);
                }
            }
        });
    }

    // 11、查询房间列表
    @JSMethod(uiThread = false)
    public void getRoomInfoList(JSONObject param, final JSCallback callback) {
        if (!param.containsKey("roomIdList")) {
            callbackParam(callback, "roomIdList参数为必填");
            return;
        }
        // JS ids are copied into an Integer list in the same order as they were given.
        JSONArray jsonArray = param.getJSONArray("roomIdList");
        List<Integer> roomIdList = new ArrayList<>();
        for (int i = 0; i < jsonArray.size(); i++) {
            roomIdList.add(jsonArray.getInteger(i));
        }
        mVoiceRoom.getRoomInfoList(roomIdList, new TRTCVoiceRoomCallback.RoomInfoCallback() {
            @Override
            public void onCallback(int code, String msg, List<TRTCVoiceRoomDef.RoomInfo> roomInfoList) {
                if (code == 0) {
                    // 查询房间列表成功
                    JSONArray roomInfoListJsonArray = dataModel.jsRoomInfoList(roomInfoList);
                    // On success the converted list is returned under roomInfoList together with
                    // status true.
                    JSONObject object = new JSONObject();
                    object.put("status", true);
                    object.put("roomInfoList", roomInfoListJsonArray);
                    callback.invoke(object);
                } else {
                    // 查询房间列表失败
                    callbackFail(callback, code, msg);
                }
            }
        });
    }

    // 12、查询用户基本信息
    @JSMethod(uiThread = false)
    public void getUserInfoList(JSONObject param, final JSCallback callback) {
        if (!param.containsKey("userIdList")) {
            callbackParam(callback, "userIdList参数为必填");
            return;
        }
        // Each entry is read as a string, so numeric ids from JS are passed on as strings.
        JSONArray jsonArray = param.getJSONArray("userIdList");
        List<String> userIdList = new ArrayList<>();
        for (int i = 0; i < jsonArray.size(); i++) {
            userIdList.add(jsonArray.getString(i));
        }
        mVoiceRoom.getUserInfoList(userIdList, new TRTCVoiceRoomCallback.UserListCallback() {
            @Override
            public void onCallback(int code, String msg, List<TRTCVoiceRoomDef.UserInfo> userInfoList) {
                if (code == 0) {
                    // 查询用户基本信息成功
                    JSONArray userInfoListJsonArray = dataModel.jsUserInfoList(userInfoList);
                    // Results are converted by dataModel and returned under userInfoList.
                    JSONObject object = new JSONObject();
                    object.put("status", true);
                    object.put("userInfoList", userInfoListJsonArray);
                    callback.invoke(object);
                } else {
                    // 查询用户基本信息失败
                    callbackFail(callback, code, msg);
                }
            }
        });
    }

    // 13、获取用户详细资料
    @JSMethod(uiThread = false)
    public void getUsersInfo(JSONObject param, final JSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (!param.containsKey("userIdList")) {
            callbackParam(callback, "userIdList参数为必填");
            return;
        }
        // This path asks the IM manager for full profiles instead of the voice room's basic user
        // info.
        ArrayList<String> userIdList = new ArrayList<>();
        JSONArray jsonArray = param.getJSONArray("userIdList");
        for (int i = 0; i < jsonArray.size(); i++) {
            userIdList.add(jsonArray.getString(i));
        }
        V2TIMManager.getInstance().getUsersInfo(userIdList, new V2TIMValueCallback<List<V2TIMUserFullInfo>>() {
            @Override
            public void onError(int code, String desc) {
                callbackFail(callback, code, desc);
            }

            @Override
            public void onSuccess(List<V2TIMUserFullInfo> data) {
                //success
                JSONObject object = new JSONObject();
                // Full profiles are converted by moduleDataModel and returned under the key
                // infoList, not userInfoList.
                JSONArray array = moduleDataModel.jsUserFullInfoList(data);
                object.put("status", true);
                object.put("infoList", array);
                callback.invoke(object);
            }
        });
    }

    // 14、设置我的用户自定义信息
    @JSMethod(uiThread = false)
    public void setSelfInfo(JSONObject param, final JSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        // Only keys present in param are copied onto the profile object, so a call can update just
        // one field.
        V2TIMUserFullInfo userFullInfo = new V2TIMUserFullInfo();
        if (param.containsKey("selfSignature")) {
            userFullInfo.setSelfSignature(param.getString("selfSignature"));
        }
        if (param.containsKey("gender")) {
            int gender = param.getIntValue("gender");
            // JS gender codes are mapped to the SDK's gender values through moduleDataModel.
            userFullInfo.setGender(moduleDataModel.hyGender(gender));
        }
        if (param.containsKey("allowType")) {
            int allowType = param.getIntValue("allowType");
            // The friend allow type is likewise mapped from the JS numbering to the SDK's values.
            userFullInfo.setAllowType(moduleDataModel.hyFriendAllowType(allowType));
        }
        if (param.containsKey("nickName")) {
            userFullInfo.setNickname(param.getString("nickName"));
        }
        if (param.containsKey("faceUrl")) {
            userFullInfo.setFaceUrl(param.getString("faceUrl"));
        }
        if (param.containsKey("birthday")) {
            // birthday is read as a long number and passed to the SDK unchanged.
            userFullInfo.setBirthday(param.getLongValue("birthday"));
        }
        if (param.containsKey("level")) {
            userFullInfo.setLevel(param.getIntValue("level"));
        }
        if (param.containsKey("role")) {
            userFullInfo.setRole(param.getIntValue("role"));
        }
        if (param.containsKey("customInfo")) {
            JSONObject customInfoJSON = param.getJSONObject("customInfo");
            // The custom info JSON is converted to a map from keys to byte arrays, which is the
            // form setCustomInfo takes.
            HashMap<String, byte[]> customInfo = moduleDataModel.hyCustomInfo(customInfoJSON);
            userFullInfo.setCustomInfo(customInfo);
        }
        // The IM SDK reports through onError or onSuccess, which are mapped to the SDK failure
        // shape and to {status:true}.
        V2TIMManager.getInstance().setSelfInfo(userFullInfo, new V2TIMCallback() {
            @Override
            public void onError(int code, String desc) {
                callbackFail(callback, code, desc);
            }

            @Override
            public void onSuccess() {
                callbackSucc(callback);
            }
        });
    }

    //------------------------------------------------------------------------------------------------------------------
    @TargetApi(Build.VERSION_CODES.M)
    private Boolean checkPermission() {
        // Runtime permission checks apply only from API 23. Below that the method returns true
        // without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionList = new ArrayList<>();
            // Write storage, audio recording and read storage are each checked, and only the ones
            // not yet granted are collected.
            if (ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.RECORD_AUDIO);
            }
            if (ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (permissionList.size() != 0) {
                // The request needs the Weex context to be an Activity. Request code 0x1000 (4096)
                // is passed, and the method returns false at once, before the user answers the
                // dialog.
                ActivityCompat.requestPermissions(((Activity) mWXSDKInstance.getContext()), permissionList.toArray(new String[]{}), 0x1000);
                return false;
            }
        }
        // Reached when every listed permission is already granted or the device is below API 23.
        return true;
    }

    //这两个方法返回值外面用的json
    private void callbackParam(JSCallback callback, int code, String msg) {
        // Builds the parameter-error shape {code, msg}. For example, callbackParam(callback,
        // "roomId参数为必填") sends {"code":110,"msg":"roomId参数为必填"}.
        JSONObject object = new JSONObject();
        object.put("code", code);
        object.put("msg", msg);
        callback.invoke(object);
    }

    private void callbackParam(JSCallback callback, String msg) {
        // Code 110 marks a local parameter or auth check that failed before any SDK call.
        callbackParam(callback, 110, msg);
    }

    private void callbackSucc(JSCallback callback, Boolean status) {
        JSONObject object = new JSONObject();
        // The success shape is {status: value}. This overload is only called with true in this
        // class.
        object.put("status", status);
        callback.invoke(object);
    }

    private void callbackSucc(JSCallback callback) {
        callbackSucc(callback, true);
    }

    //code和msg用的SDK返回的属性
    private void callbackFail(JSCallback callback, int code, String msg) {
        JSONObject object = new JSONObject();
        // Has the same JSON shape as callbackParam, but here code and msg come straight from the
        // SDK result callbacks.
        object.put("code", code);
        object.put("msg", msg);
        callback.invoke(object);
    }

    //属于自定义的code和msg
    private void callbackFail(JSCallback callback, String msg) {
        // Code 911 marks local failures that have no SDK error code, such as an empty login user
        // or an unmapped login status.
        callbackFail(callback, 911, msg);
    }
}
