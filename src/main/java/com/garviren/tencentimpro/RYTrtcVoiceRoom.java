/*
 * Exposes a voice chat room to Weex JavaScript as a component. Each method reads a fastjson
 * parameter object, checks its required keys, calls the shared TRTCVoiceRoom or its
 * TXAudioEffectManager, and answers through the JSCallback. init must run before any other method,
 * because it fills dataModel, mVoiceRoom, mAudioEffectManager and isAuth, which the other methods
 * use directly. Replies take three shapes: {status:true} on success, {code, msg} carrying the
 * SDK's own code on failure, and {code:110, msg} when a required key is missing or the auth gate
 * refuses the call. One room-event callback and one music callback are kept in fields and kept
 * alive, so they fire repeatedly until the matching remove method clears them.
 */
package com.garviren.tencentimpro;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garviren.tencentimpro.model.voiceRoom.TRTCVoiceRoom;
import com.garviren.tencentimpro.model.voiceRoom.TRTCVoiceRoomCallback;
import com.garviren.tencentimpro.model.voiceRoom.TRTCVoiceRoomDef;
import com.garviren.tencentimpro.model.voiceRoom.TRTCVoiceRoomDelegate;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;
import com.tencent.liteav.audio.TXAudioEffectManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The host view is only the inflated layout; everything the room does is reached through the
 * JS-callable methods below, which share the fields of this instance.
 */
public class RYTrtcVoiceRoom extends WXComponent {

    //主视图UI
    private View mMainViewLayout;
    private RelativeLayout mContainer;

    //数据转换Model
    private RYTrtcVoiceRoomDataModel dataModel;

    //语聊房Model
    private TRTCVoiceRoom mVoiceRoom;

    //TXAudioEffectManager 高级音效管理类
    private TXAudioEffectManager mAudioEffectManager;

    /**
     * Kept from setVoiceRoomListener and handed to RYVoiceRoomListener, which forwards room events
     * to JS; set to null by removeVoiceRoomListener.
     */
    private JSCallback mVoiceRoomListenCallback;

    /**
     * Shared by every music observer registered in setMusicListener. Each observer reads this
     * field when an event arrives, so registering again for another id redirects events of earlier
     * ids too, and clearing it silences them all.
     */
    private JSCallback mMusicListenCallback;

    /**
     * Listener whose delegate is installed on the voice room; a new one replaces it on each
     * setVoiceRoomListener call.
     */
    private RYVoiceRoomListener mVoiceRoomListener;

    /**
     * Set only by init: true when the server check succeeded, false otherwise. It decides whether
     * login may fetch a userSig from the server, and it gates every method that uses
     * mAudioEffectManager, which replies with code 110 when it is false.
     */
    private Boolean isAuth;

    /**
     * Flag passed to RYVoiceRoomListener.setIsUserVolume; false whenever the isUserVolume key is
     * absent.
     */
    private Boolean isUserVolume;

    /**
     * Weex creates the component with its instance, parent container and component data; no room
     * state exists until init is called.
     */
    public RYTrtcVoiceRoom(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    //组件UI显示
    @Override
    protected View initComponentHostView(Context context) {
        // Inflates the voice_room layout without a parent, so Weex can attach the returned view to
        // its own hierarchy.
        mMainViewLayout = View.inflate(getContext(), R.layout.voice_room,null);
        // Must follow the inflate, because it searches the tree of the view just created.
        mContainer = mMainViewLayout.findViewById(R.id.container);
        return mMainViewLayout;
    }

    /**
     * Runs off the UI thread, as do all methods here except enterSeat, muteSeat and closeSeat.
     */
    @JSMethod(uiThread = false)
    public void init(JSONObject paramsObject, JSCallback cb) {
        // Asks for any missing permissions first; the system prompt is shown asynchronously, so
        // init carries on at once, before the user answers.
        checkPermission();
        // Reset on each init, so a second init without server auth turns the effect and music
        // methods off again.
        isAuth = false;
        // getBooleanValue yields false for an absent key, so server auth is opt-in; e.g.
        // {sdkAppId:123} alone leaves isAuth false.
        Boolean isServerAuth = paramsObject.getBooleanValue("isServerAuth");
        if (isServerAuth && paramsObject.containsKey("sdkAppId")){
            String packName = getContext().getPackageName();
            int sdkAppId = paramsObject.getIntValue("sdkAppId");
            JSONObject data = new JSONObject();
            data.put("sdkAppId",sdkAppId);
            data.put("packageName",packName);
            data.put("module","impro");
            // The server check is sent the app id, the package name taken from the context and the
            // fixed module name; its result alone decides isAuth.
            isAuth = RYIMProUtils.getInstance().checkAuth("/app/impro/auth",data);
        }
        dataModel = RYTrtcVoiceRoomDataModel.getInstance();
        // Every component instance reaches the same voice room object through this shared
        // accessor; destroy releases it.
        mVoiceRoom = TRTCVoiceRoom.sharedInstance(getContext());
        //TXAudioEffectManager： 在 语聊房间功能 中，麦上成员可通过该类设置 人声特效，背景音效，混响等等。
        mAudioEffectManager = mVoiceRoom.getAudioEffectManager();
        // Replies {status:true} whatever the auth outcome; a failed check shows up only when a
        // gated method later answers with code 110.
        callbackSucc(cb);

    }

    @JSMethod(uiThread = false)
    public void setVoiceRoomListener(JSONObject paramsObject,JSCallback cb) {
        // This callback is invoked many times: first below with {status:true}, then for each room
        // event through RYVoiceRoomListener.
        mVoiceRoomListenCallback = cb;
        isUserVolume = false;
        if (paramsObject.containsKey("isUserVolume")){
            isUserVolume = paramsObject.getBooleanValue("isUserVolume");
        }
        // A fresh listener per call; the previous one stops receiving events once setDelegate
        // installs the new delegate.
        mVoiceRoomListener = new RYVoiceRoomListener();
        mVoiceRoomListener.setCallback(mVoiceRoomListenCallback);
        mVoiceRoomListener.setIsUserVolume(isUserVolume);
        TRTCVoiceRoomDelegate voiceRoomDelegate= mVoiceRoomListener.getListener();
        mVoiceRoom.setDelegate(voiceRoomDelegate); //设置 TRTCVoiceRoomDelegate 回调
        JSONObject resultJson = new JSONObject();
        resultJson.put("status",true);
        // invokeAndKeepAlive instead of invoke, so Weex keeps the callback usable for the event
        // deliveries that follow.
        mVoiceRoomListenCallback.invokeAndKeepAlive(resultJson);
    }


    @JSMethod(uiThread = false)
    public void removeVoiceRoomListener(JSONObject paramsObject, JSCallback cb) {
        // Dropping the field only releases the reference; it is the setDelegate(null) below that
        // stops the SDK from delivering events. The reply goes to cb, not to the removed listener
        // callback.
        if (mVoiceRoomListenCallback != null){
            mVoiceRoomListenCallback = null;
        }
        mVoiceRoom.setDelegate(null); //移除 TRTCVoiceRoomDelegate 回调
        mVoiceRoomListener = null;
        callbackSucc(cb);
    }

    @JSMethod(uiThread = false)
    public void destroy(JSONObject paramsObject,JSCallback cb) {
        // Releases the shared voice room. mVoiceRoom and mAudioEffectManager still hold the
        // references taken in init until init runs again and fetches the shared instance afresh.
        TRTCVoiceRoom.destroySharedInstance();
        callbackSucc(cb);
    }

    @JSMethod(uiThread = false)
    public void login(JSONObject paramsObject,JSCallback cb) {
        // sdkAppId and userId are both required. userSig comes from the params when given,
        // otherwise from the server if init passed the auth check, otherwise the call ends with
        // code 110 before any login is attempted.
        if (paramsObject.containsKey("sdkAppId") && paramsObject.containsKey("userId")){
            int sdkAppId = paramsObject.getIntValue("sdkAppId");
            String userId = paramsObject.getString("userId");
            String userSig = "";
            if (paramsObject.containsKey("userSig")){
                userSig = paramsObject.getString("userSig");
            }else{
                if (!isAuth){
                    callbackParam(cb,"userSig参数为必填");
                    return;
                }else{
                    // Default server path for the user signature, overridable by authPath; e.g.
                    // {userId:"u1", authPath:"/x/sig"} asks /x/sig for the signature of u1.
                    String urlPath = "/app/impro/getusersig";
                    if (paramsObject.containsKey("authPath")){
                        urlPath = paramsObject.getString("authPath");
                    }
                    // The fetched signature is passed to login unchanged.
                    userSig = RYIMProUtils.getInstance().getUserSig(urlPath,userId);
                }
            }
            // SDK code 0 means success and gives {status:true}; any other code and its message are
            // passed through to JS as {code, msg}. The other SDK-backed actions below follow the
            // same mapping.
            mVoiceRoom.login(sdkAppId, userId, userSig, new TRTCVoiceRoomCallback.ActionCallback() {
                @Override
                public void onCallback(int code, String msg) {
                    if(code == 0) {
                        callbackSucc(cb);
                    } else {
                        callbackFail(cb,code,msg);
                    }
                }
            });
        }else{
            callbackParam(cb,"sdkAppId和userId参数为必填");
        }
    }

    @JSMethod(uiThread = false)
    public void logout(JSONObject paramsObject,JSCallback cb) {
        // Takes no parameters; paramsObject is not read and the SDK result is mapped as in login.
        mVoiceRoom.logout(new TRTCVoiceRoomCallback.ActionCallback() {
            @Override
            public void onCallback(int code, String msg) {
                if(code == 0) {
                    callbackSucc(cb);
                } else {
                    callbackFail(cb,code,msg);
                }
            }
        });
    }

    @JSMethod(uiThread = false)
    public void setSelfProfile(JSONObject paramsObject,JSCallback cb) {
        // At least one of userName and avatarUrl is required; the absent one is passed as null,
        // e.g. {userName:"Ann"} calls setSelfProfile("Ann", null, ...).
        if (paramsObject.containsKey("userName") || paramsObject.containsKey("avatarUrl")){
            String userName = null,avatarUrl = null;
            if (paramsObject.containsKey("userName")){
                userName = paramsObject.getString("userName");
            }
            if (paramsObject.containsKey("avatarUrl")){
                avatarUrl = paramsObject.getString("avatarUrl");
            }
            mVoiceRoom.setSelfProfile(userName, avatarUrl, new TRTCVoiceRoomCallback.ActionCallback() {
                @Override
                public void onCallback(int code, String msg) {
                    if(code == 0) {
                        callbackSucc(cb);
                    } else {
                        callbackFail(cb,code,msg);
                    }
                }
            });
        }else{
            callbackParam(cb,"userName和avatarUrl其中一个参数为必填");
        }
    }

    @JSMethod(uiThread = false)
    public void createRoom(JSONObject paramsObject,JSCallback cb) {
        // roomParam must be a nested object. Fields missing inside it take fastjson defaults, so a
        // missing seatCount becomes 0, a missing needRequest false and a missing roomName or
        // coverUrl null.
        if (paramsObject.containsKey("roomId") && paramsObject.containsKey("roomParam")) {
            int roomId = paramsObject.getIntValue("roomId");
            JSONObject roomParamJS = paramsObject.getJSONObject("roomParam");
            String roomName = roomParamJS.getString("roomName");
            int seatCount = roomParamJS.getIntValue("seatCount");
            Boolean needRequest = roomParamJS.getBooleanValue("needRequest");
            String coverUrl = roomParamJS.getString("coverUrl");
            TRTCVoiceRoomDef.RoomParam roomParam = new TRTCVoiceRoomDef.RoomParam();
            roomParam.roomName = roomName;
            roomParam.seatCount = seatCount;
            roomParam.needRequest = needRequest;
            roomParam.coverUrl = coverUrl;
            // seatInfoList is optional; when absent, roomParam.seatInfoList keeps whatever the
            // RoomParam constructor set.
            if (paramsObject.containsKey("seatInfoList")){
                List<TRTCVoiceRoomDef.SeatInfo> seatInfoList = new ArrayList<>();
                JSONArray seatInfoListJS = paramsObject.getJSONArray("seatInfoList");
                for (int i = 0; i < seatInfoListJS.size(); i++){
                    JSONObject item = seatInfoListJS.getJSONObject(i);
                    int status = item.getIntValue("status");
                    // A missing status is read as 0, then translated by dataModel.hyStatus into
                    // the value stored on SeatInfo.
                    int seatStatus  = dataModel.hyStatus(status);
                    Boolean mute = item.getBooleanValue("mute");
                    String userId = item.getString("userId");
                    TRTCVoiceRoomDef.SeatInfo seatInfo = new TRTCVoiceRoomDef.SeatInfo();
                    seatInfo.status = seatStatus;
                    seatInfo.mute = mute;
                    seatInfo.userId = userId;
                    seatInfoList.add(seatInfo);
                }
                roomParam.seatInfoList = seatInfoList;
            }

            // Room id and parameters go to the SDK together; success or failure arrives later in
            // the callback, which alone replies to JS.
            mVoiceRoom.createRoom(roomId, roomParam, new TRTCVoiceRoomCallback.ActionCallback() {
                @Override
                public void onCallback(int code, String msg) {
                    if(code == 0) {
                        callbackSucc(cb);
                    } else {
                        callbackFail(cb,code,msg);
                    }
                }
            });
        }else{
            callbackParam(cb,"roomId和roomParam参数为必填");
        }
    }

    @JSMethod(uiThread = false)
    public void destroyRoom(JSONObject paramsObject,JSCallback cb) {
        // Acts on the room the voice room currently holds; no room id is read from the params.
        mVoiceRoom.destroyRoom(new TRTCVoiceRoomCallback.ActionCallback() {
            @Override
            public void onCallback(int code, String msg) {
                if(code == 0) {
                    callbackSucc(cb);
                } else {
                    callbackFail(cb,code,msg);
                }
            }
        });
    }

    @JSMethod(uiThread = false)
    public void enterRoom(JSONObject paramsObject,JSCallback cb) {
        // A missing roomId is rejected with code 110 rather than defaulting to 0.
        if (paramsObject.containsKey("roomId")){
            int roomId = paramsObject.getIntValue("roomId");
            mVoiceRoom.enterRoom(roomId, new TRTCVoiceRoomCallback.ActionCallback() {
                @Override
                public void onCallback(int code, String msg) {
                    if(code == 0) {
                        callbackSucc(cb);
                    } else {
                        callbackFail(cb,code,msg);
                    }
                }
            });
        }else{
            callbackParam(cb,"roomId参数为必填");
        }
    }

    @JSMethod(uiThread = false)
    public void exitRoom(JSONObject paramsObject,JSCallback cb) {
        // Like destroyRoom, needs no parameters and reports only the SDK result.
        mVoiceRoom.exitRoom(new TRTCVoiceRoomCallback.ActionCallback() {
            @Override
            public void onCallback(int code, String msg) {
                if(code == 0) {
                    callbackSucc(cb);
                } else {
                    callbackFail(cb,code,msg);
                }
            }
        });
    }


    @JSMethod(uiThread = false)
    public void getRoomInfoList(JSONObject paramsObject,JSCallback cb) {
        // The ids are copied in order into a List<Integer>, the form the SDK call takes.
        if (paramsObject.containsKey("roomIdList")){
            JSONArray roomIdListJS = paramsObject.getJSONArray("roomIdList");
            List<Integer> roomIdList = new ArrayList<>();
            for (int i = 0; i < roomIdListJS.size(); i++){
                roomIdList.add(roomIdListJS.getInteger(i));
            }
            mVoiceRoom.getRoomInfoList(roomIdList, new TRTCVoiceRoomCallback.RoomInfoCallback() {
                @Override
                public void onCallback(int code, String msg, List<TRTCVoiceRoomDef.RoomInfo> list) {
                    if(code == 0) {
                        // On success the SDK RoomInfo list is converted by the data model and
                        // returned as {status:true, roomInfoList:[...]}.
                        JSONArray roomInfoList = dataModel.jsRoomInfoList(list);
                        JSONObject resultJson = new JSONObject();
                        resultJson.put("status", true);
                        resultJson.put("roomInfoList", roomInfoList);
                        cb.invoke(resultJson);
                    } else {
                        callbackFail(cb,code,msg);
                    }
                }
            });
        }else{
            callbackParam(cb,"roomIdList参数为必填");
        }
    }

    @JSMethod(uiThread = false)
    public void getUserInfoList(JSONObject paramsObject,JSCallback cb) {
        // Without userIdList the list stays null and null is what the SDK receives; with it, each
        // element is read as a string in order.
        List<String> userIdList = null;
        if (paramsObject.containsKey("userIdList")){
            JSONArray userIdListJS = paramsObject.getJSONArray("userIdList");
            userIdList = new ArrayList<>();
            for (int i = 0; i < userIdListJS.size(); i++){
                userIdList.add(userIdListJS.getString(i));
            }
        }
        mVoiceRoom.getUserInfoList(userIdList, new TRTCVoiceRoomCallback.UserListCallback() {
            @Override
            public void onCallback(int code, String msg, List<TRTCVoiceRoomDef.UserInfo> list) {
                if(code == 0) {
                    // Converted the same way as room info and returned under userInfoList with
                    // status:true.
                    JSONArray userInfoList = dataModel.jsUserInfoList(list);
                    JSONObject resultJson = new JSONObject();
                    resultJson.put("status", true);
                    resultJson.put("userInfoList", userInfoList);
                    cb.invoke(resultJson);
                } else {
                    callbackFail(cb,code,msg);
                }
            }
        });
    }
    /**
     * Declared uiThread = true, so Weex runs this seat call on the main thread.
     */
    @JSMethod(uiThread = true)
    public void enterSeat(JSONObject paramsObject,JSCallback cb) {
        if (paramsObject.containsKey("seatIndex")){
            // seatIndex goes straight to the SDK; nothing here compares it with the room's seat
            // count.
            int seatIndex = paramsObject.getIntValue("seatIndex");
            mVoiceRoom.enterSeat(seatIndex, new TRTCVoiceRoomCallback.ActionCallback() {
                @Override
                public void onCallback(int code, String msg) {
                    if(code == 0) {
                        callbackSucc(cb);
                    } else {
                        callbackFail(cb,code,msg);
                    }
                }
            });
        }else{
            callbackParam(cb,"seatIndex参数为必填");
        }
    }

    @JSMethod(uiThread = false)
    public void leaveSeat(JSONObject paramsObject,JSCallback cb) {
        // Leaves whatever seat the current user holds, so no index is read.
        mVoiceRoom.leaveSeat(new TRTCVoiceRoomCallback.ActionCallback() {
            @Override
            public void onCallback(int code, String msg) {
                if(code == 0) {
                    callbackSucc(cb);
                } else {
                    callbackFail(cb,code,msg);
                }
            }
        });
    }

    @JSMethod(uiThread = false)
    public void pickSeat(JSONObject paramsObject,JSCallback cb) {
        // Needs both the seat index and the user to place there; either one missing gives code
        // 110.
        if (paramsObject.containsKey("seatIndex") && paramsObject.containsKey("userId")){
            int seatIndex = paramsObject.getIntValue("seatIndex");
            String userId = paramsObject.getString("userId");
            mVoiceRoom.pickSeat(seatIndex, userId, new TRTCVoiceRoomCallback.ActionCallback() {
                @Override
                public void onCallback(int code, String msg) {
                    if(code == 0) {
                        callbackSucc(cb);
                    } else {
                        callbackFail(cb,code,msg);
                    }
                }
            });
        }else{
            callbackParam(cb,"seatIndex和userId参数为必填");
        }
    }
    @JSMethod(uiThread = false)
    public void kickSeat(JSONObject paramsObject,JSCallback cb) {
        if (paramsObject.containsKey("seatIndex")){
            int seatIndex = paramsObject.getIntValue("seatIndex");
            // Only the seat index is needed; the SDK works out who sits there.
            mVoiceRoom.kickSeat(seatIndex, new TRTCVoiceRoomCallback.ActionCallback() {
                @Override
                public void onCallback(int code, String msg) {
                    if(code == 0) {
                        callbackSucc(cb);
                    } else {
                        callbackFail(cb,code,msg);
                    }
                }
            });
        }else{
            callbackParam(cb,"seatIndex参数为必填");
        }
    }
    @JSMethod(uiThread = true)
    public void muteSeat(JSONObject paramsObject,JSCallback cb) {
        if (paramsObject.containsKey("seatIndex")){
            int seatIndex = paramsObject.getIntValue("seatIndex");
            // Defaults to unmuting: without isMute the seat is sent false.
            boolean isMute = false;
            if (paramsObject.containsKey("isMute")){
                isMute = paramsObject.getBooleanValue("isMute");
            }
            mVoiceRoom.muteSeat(seatIndex, isMute, new TRTCVoiceRoomCallback.ActionCallback() {
                @Override
                public void onCallback(int code, String msg) {
                    if(code == 0) {
                        callbackSucc(cb);
                    } else {
                        callbackFail(cb,code,msg);
                    }
                }
            });
        }else{
            callbackParam(cb,"seatIndex参数为必填");
        }
    }
    @JSMethod(uiThread = true)
    public void closeSeat(JSONObject paramsObject,JSCallback cb) {
        if (paramsObject.containsKey("seatIndex")){
            int seatIndex = paramsObject.getIntValue("seatIndex");
            // isClose is not required; an absent key reads as false, so {seatIndex:2} calls
            // closeSeat(2, false).
            boolean isClose = paramsObject.getBooleanValue("isClose");
            mVoiceRoom.closeSeat(seatIndex, isClose, new TRTCVoiceRoomCallback.ActionCallback() {
                @Override
                public void onCallback(int code, String msg) {
                    if(code == 0) {
                        callbackSucc(cb);
                    } else {
                        callbackFail(cb,code,msg);
                    }
                }
            });
        }else{
            callbackParam(cb,"seatIndex参数为必填");
        }
    }
    @JSMethod(uiThread = false)
    public void startMicrophone(JSONObject paramsObject,JSCallback cb) {
        // No result from the SDK is checked; the reply is always {status:true}, and stopMicrophone
        // below works the same way.
        mVoiceRoom.startMicrophone();
        callbackSucc(cb);
    }
    @JSMethod(uiThread = false)
    public void stopMicrophone(JSONObject paramsObject,JSCallback cb) {
        mVoiceRoom.stopMicrophone();
        callbackSucc(cb);
    }

    @JSMethod(uiThread = false)
    public void setAudioQuality(JSONObject paramsObject,JSCallback cb) {
        if (paramsObject.containsKey("quality")){
            int quality = paramsObject.getIntValue("quality");
            // The JS quality value is translated by dataModel.hyAudioQuality before it is applied;
            // a missing quality gives code 110.
            int audioQuality = dataModel.hyAudioQuality(quality);
            mVoiceRoom.setAudioQuality(audioQuality);
            callbackSucc(cb);
        }else{
            callbackParam(cb,"quality参数为必填");
        }
    }
    @JSMethod(uiThread = false)
    public void muteLocalAudio(JSONObject paramsObject,JSCallback cb) {
        // Without isMute this unmutes, since the default is false.
        boolean isMute = false;
        if (paramsObject.containsKey("isMute")){
            isMute = paramsObject.getBooleanValue("isMute");
        }
        mVoiceRoom.muteLocalAudio(isMute);
        callbackSucc(cb);
    }

    @JSMethod(uiThread = false)
    public void setSpeaker(JSONObject paramsObject,JSCallback cb) {
        // No required check: an absent isUseSpeaker reads as false, so {} calls setSpeaker(false).
        Boolean isUseSpeaker = paramsObject.getBooleanValue("isUseSpeaker");
        mVoiceRoom.setSpeaker(isUseSpeaker);
        callbackSucc(cb);
    }
    @JSMethod(uiThread = false)
    public void setAudioCaptureVolume(JSONObject paramsObject,JSCallback cb) {
        if (paramsObject.containsKey("volume")){
            // The volume is forwarded without clamping, leaving any range limits to the SDK;
            // setAudioPlayoutVolume below does the same.
            int volume = paramsObject.getIntValue("volume");
            mVoiceRoom.setAudioCaptureVolume(volume);
            callbackSucc(cb);
        }else{
            callbackParam(cb,"volume参数为必填");
        }

    }
    @JSMethod(uiThread = false)
    public void setAudioPlayoutVolume(JSONObject paramsObject,JSCallback cb) {
        if (paramsObject.containsKey("volume")){
            int volume = paramsObject.getIntValue("volume");
            mVoiceRoom.setAudioPlayoutVolume(volume);
            callbackSucc(cb);
        }else{
            callbackParam(cb,"volume参数为必填");
        }
    }
    @JSMethod(uiThread = false)
    public void muteRemoteAudio(JSONObject paramsObject,JSCallback cb) {
        // userId is required to pick whose audio to change; isMute defaults to false.
        if (paramsObject.containsKey("userId")){
            String userId = paramsObject.getString("userId");
            boolean isMute = false;
            if (paramsObject.containsKey("isMute")){
                isMute = paramsObject.getBooleanValue("isMute");
            }
            mVoiceRoom.muteRemoteAudio(userId, isMute);
            callbackSucc(cb);
        }else{
            callbackParam(cb,"userId参数为必填");
        }
    }
    @JSMethod(uiThread = false)
    public void muteAllRemoteAudio(JSONObject paramsObject,JSCallback cb) {
        // Applies one mute state to every remote user; without isMute that state is false.
        boolean isMute = false;
        if (paramsObject.containsKey("isMute")){
            isMute = paramsObject.getBooleanValue("isMute");
        }
        mVoiceRoom.muteAllRemoteAudio(isMute);
        callbackSucc(cb);
    }

    @JSMethod(uiThread = false)
    public void setVoiceEarMonitorEnable(JSONObject paramsObject,JSCallback cb) {
        // Goes through the voice room rather than the effect manager, so unlike
        // enableVoiceEarMonitor it is not behind the auth gate.
        boolean enable = false;
        if (paramsObject.containsKey("enable")){
            enable = paramsObject.getBooleanValue("enable");
        }
        mVoiceRoom.setVoiceEarMonitorEnable(enable);
        callbackSucc(cb);
    }

    @JSMethod(uiThread = false)
    public void enableVoiceEarMonitor(JSONObject paramsObject,JSCallback cb) {
        // Every method that uses mAudioEffectManager starts with this gate and returns before
        // touching it when isAuth is false.
        if (!isAuth){
            callbackParam(cb,"您未创建sdktoken平台应用, 请先开通");
            return;
        }
        // enable is optional and reads as false when absent.
        boolean enable = paramsObject.getBooleanValue("enable");
        mAudioEffectManager.enableVoiceEarMonitor(enable);
        callbackSucc(cb);
    }
    @JSMethod(uiThread = false)
    public void setVoiceEarMonitorVolume(JSONObject paramsObject,JSCallback cb) {
        if (!isAuth){
            callbackParam(cb,"您未创建sdktoken平台应用, 请先开通");
            return;
        }
        if (paramsObject.containsKey("volume")){
            int volume = paramsObject.getIntValue("volume");
            mAudioEffectManager.setVoiceEarMonitorVolume(volume);
            callbackSucc(cb);
        }else{
            callbackParam(cb,"volume参数为必填");
        }
    }
    @JSMethod(uiThread = false)
    public void setVoiceReverbType(JSONObject paramsObject,JSCallback cb) {
        if (!isAuth){
            callbackParam(cb,"您未创建sdktoken平台应用, 请先开通");
            return;
        }
        if (paramsObject.containsKey("mode")){
            int mode = paramsObject.getIntValue("mode");
            // mode is mapped by dataModel.hyVoiceReverbType into the SDK enum before use;
            // setVoiceChangerType below maps its mode through hyVoiceChangeType the same way.
            TXAudioEffectManager.TXVoiceReverbType type = dataModel.hyVoiceReverbType(mode);
            mAudioEffectManager.setVoiceReverbType(type);
            callbackSucc(cb);
        }else{
            callbackParam(cb,"mode参数为必填");
        }
    }
    @JSMethod(uiThread = false)
    public void setVoiceChangerType(JSONObject paramsObject,JSCallback cb) {
        if (!isAuth){
            callbackParam(cb,"您未创建sdktoken平台应用, 请先开通");
            return;
        }
        if (paramsObject.containsKey("mode")){
            int mode = paramsObject.getIntValue("mode");
            TXAudioEffectManager.TXVoiceChangerType type = dataModel.hyVoiceChangeType(mode);
            mAudioEffectManager.setVoiceChangerType(type);
            callbackSucc(cb);
        }else{
            callbackParam(cb,"mode参数为必填");
        }
    }
    @JSMethod(uiThread = false)
    public void setVoiceCaptureVolume(JSONObject paramsObject,JSCallback cb) {
        if (!isAuth){
            callbackParam(cb,"您未创建sdktoken平台应用, 请先开通");
            return;
        }
        if (paramsObject.containsKey("volume")){
            int volume = paramsObject.getIntValue("volume");
            // Sets the capture volume on the effect manager, separate from setAudioCaptureVolume,
            // which goes through the voice room and is not gated.
            mAudioEffectManager.setVoiceCaptureVolume(volume);
            callbackSucc(cb);
        }else{
            callbackParam(cb,"volume参数为必填");
        }
    }

    @JSMethod(uiThread = false)
    public void setMusicListener(JSONObject paramsObject, JSCallback cb) {
        if (!isAuth){
            callbackParam(cb,"您未创建sdktoken平台应用, 请先开通");
            return;
        }
        if (paramsObject.containsKey("id")){
            // Stored before the observer is registered, because the observer methods read this
            // field, not cb.
            mMusicListenCallback = cb;
            // The registration reply has its own JSON object, and each later event a new one, so no
            // keys of an earlier payload stay in a later one.
            JSONObject resultJson = new JSONObject();
            int id = paramsObject.getIntValue("id");
            //设置音效监听回调
            mAudioEffectManager.setMusicObserver(id, new TXAudioEffectManager.TXMusicPlayObserver() {
                @Override
                public void onStart(int id, int errCode) {
                    // Events that arrive after removeMusicListener cleared the field are dropped
                    // instead of invoked.
                    if (mMusicListenCallback == null) return;
                    JSONObject resultJson = new JSONObject();
                    resultJson.put("eventType", "onStart");
                    resultJson.put("id", id);
                    resultJson.put("errCode", errCode);
                    mMusicListenCallback.invokeAndKeepAlive(resultJson);
                }

                @Override
                public void onPlayProgress(int id, long curPtsMS, long durationMS) {
                    if (mMusicListenCallback == null) return;
                    JSONObject resultJson = new JSONObject();
                    resultJson.put("eventType","onProgress");
                    resultJson.put("id", id);
                    // Reports position and total length in milliseconds, e.g.
                    // {eventType:"onProgress", id:1, progressMs:5000, durationMs:180000}.
                    resultJson.put("progressMs", curPtsMS);
                    resultJson.put("durationMs", durationMS);
                    mMusicListenCallback.invokeAndKeepAlive(resultJson);
                }

                @Override
                public void onComplete(int id, int errCode) {
                    if (mMusicListenCallback == null) return;
                    JSONObject resultJson = new JSONObject();
                    resultJson.put("eventType", "onComplete");
                    resultJson.put("id", id);
                    resultJson.put("errCode", errCode);
                    mMusicListenCallback.invokeAndKeepAlive(resultJson);
                }
            });
            resultJson.put("status", true);
            // The registration reply uses the same kept-alive callback, so JS receives
            // {status:true} first and playback events afterwards on one channel.
            mMusicListenCallback.invokeAndKeepAlive(resultJson);
        }else{
            callbackParam(cb,"id参数为必填");
        }

    }

    @JSMethod(uiThread = false)
    public void removeMusicListener(JSONObject paramsObject,JSCallback cb) {
        if (!isAuth){
            callbackParam(cb,"您未创建sdktoken平台应用, 请先开通");
            return;
        }
        if (paramsObject.containsKey("id")){
            int id = paramsObject.getIntValue("id");
            // The stored callback is cleared for all ids, while only the observer of the given id
            // is removed from the effect manager.
            if (mMusicListenCallback != null) {
                mMusicListenCallback = null;
            }
            mAudioEffectManager.setMusicObserver(id, null);
            callbackSucc(cb);
        }else{
            callbackParam(cb,"id参数为必填");
        }
    }

    @JSMethod(uiThread = false)
    public void startPlayMusic(JSONObject paramsObject,JSCallback cb) {
        if (!isAuth){
            callbackParam(cb,"您未创建sdktoken平台应用, 请先开通");
            return;
        }
        if (paramsObject.containsKey("id") && paramsObject.containsKey("path")){
            int id = paramsObject.getIntValue("id");
            String path = paramsObject.getString("path");
            // id and path are required; the same id later addresses this track in stop, pause,
            // resume, seek, pitch and volume calls.
            TXAudioEffectManager.AudioMusicParam param = new TXAudioEffectManager.AudioMusicParam(id, path);
            Boolean publish = true;
            if (paramsObject.containsKey("publish")){
                publish = paramsObject.getBooleanValue("publish");
            }
            param.publish = publish;//是否将音效传到对端播放，未传时为 true
            param.isShortFile = paramsObject.getBooleanValue("isShortFile");//短音效文件，默认 false
            if (paramsObject.containsKey("loopCount")){
                param.loopCount = paramsObject.getIntValue("loopCount");//循环播放次数
            }
            if (paramsObject.containsKey("startTimeMS")){
                param.startTimeMS = paramsObject.getLongValue("startTimeMS");//开始播放时间（单位：ms）
            }
            if (paramsObject.containsKey("endTimeMS")){
                param.endTimeMS = paramsObject.getLongValue("endTimeMS");//结束播放时间（单位：ms）
            }
            // The reply only confirms that the call was made; a start error code, if any, reaches
            // JS through the onStart event of a registered music listener.
            mAudioEffectManager.startPlayMusic(param);
            callbackSucc(cb);
        }else{
            callbackParam(cb,"id和path参数为必填");
        }
    }

    @JSMethod(uiThread = false)
    public void stopPlayMusic(JSONObject paramsObject,JSCallback cb) {
        if (!isAuth){
            callbackParam(cb,"您未创建sdktoken平台应用, 请先开通");
            return;
        }
        if (paramsObject.containsKey("id")){
            int id = paramsObject.getIntValue("id");
            // Each of stop, pause and resume acts on the single track with this id.
            mAudioEffectManager.stopPlayMusic(id);
            callbackSucc(cb);
        }else{
            callbackParam(cb,"id参数为必填");
        }
    }

    @JSMethod(uiThread = false)
    public void pausePlayMusic(JSONObject paramsObject,JSCallback cb) {
        if (!isAuth){
            callbackParam(cb,"您未创建sdktoken平台应用, 请先开通");
            return;
        }
        if (paramsObject.containsKey("id")){
            int id = paramsObject.getIntValue("id");
            mAudioEffectManager.pausePlayMusic(id);
            callbackSucc(cb);
        }else{
            callbackParam(cb,"id参数为必填");
        }
    }
    @JSMethod(uiThread = false)
    public void resumePlayMusic(JSONObject paramsObject,JSCallback cb) {
        if (!isAuth){
            callbackParam(cb,"您未创建sdktoken平台应用, 请先开通");
            return;
        }
        if (paramsObject.containsKey("id")){
            int id = paramsObject.getIntValue("id");
            mAudioEffectManager.resumePlayMusic(id);
            callbackSucc(cb);
        }else{
            callbackParam(cb,"id参数为必填");
        }
    }
    @JSMethod(uiThread = false)
    public void setMusicPublishVolume(JSONObject paramsObject,JSCallback cb) {
        if (!isAuth){
            callbackParam(cb,"您未创建sdktoken平台应用, 请先开通");
            return;
        }
        if (paramsObject.containsKey("id") && paramsObject.containsKey("volume")){
            int id = paramsObject.getIntValue("id");
            int volume = paramsObject.getIntValue("volume");
            // Publish volume and playout volume are set per id and independently of each other;
            // setAllMusicVolume below takes no id.
            mAudioEffectManager.setMusicPublishVolume(id, volume);
            callbackSucc(cb);
        }else{
            callbackParam(cb,"id和volume参数为必填");
        }
    }
    @JSMethod(uiThread = false)
    public void setMusicPlayoutVolume(JSONObject paramsObject,JSCallback cb) {
        if (!isAuth){
            callbackParam(cb,"您未创建sdktoken平台应用, 请先开通");
            return;
        }
        if (paramsObject.containsKey("id") && paramsObject.containsKey("volume")){
            int id = paramsObject.getIntValue("id");
            int volume = paramsObject.getIntValue("volume");
            mAudioEffectManager.setMusicPlayoutVolume(id, volume);
            callbackSucc(cb);
        }else{
            callbackParam(cb,"id和volume参数为必填");
        }
    }
    @JSMethod(uiThread = false)
    public void setAllMusicVolume(JSONObject paramsObject,JSCallback cb) {
        if (!isAuth){
            callbackParam(cb,"您未创建sdktoken平台应用, 请先开通");
            return;
        }
        if (paramsObject.containsKey("volume")){
            int volume = paramsObject.getIntValue("volume");
            mAudioEffectManager.setAllMusicVolume(volume);
            callbackSucc(cb);
        }else{
            callbackParam(cb,"volume参数为必填");
        }
    }
    @JSMethod(uiThread = false)
    public void setMusicPitch(JSONObject paramsObject,JSCallback cb) {
        if (!isAuth){
            callbackParam(cb,"您未创建sdktoken平台应用, 请先开通");
            return;
        }
        if (paramsObject.containsKey("id") && paramsObject.containsKey("pitch")){
            int id = paramsObject.getIntValue("id");
            // Read as a float so that fractional values from JS are kept; speedRate below is read
            // the same way.
            float pitch = paramsObject.getFloatValue("pitch");
            mAudioEffectManager.setMusicPitch(id, pitch);
            callbackSucc(cb);
        }else{
            callbackParam(cb,"id和pitch参数为必填");
        }
    }
    @JSMethod(uiThread = false)
    public void setMusicSpeedRate(JSONObject paramsObject,JSCallback cb) {
        if (!isAuth){
            callbackParam(cb,"您未创建sdktoken平台应用, 请先开通");
            return;
        }
        if (paramsObject.containsKey("id") && paramsObject.containsKey("speedRate")){
            int id = paramsObject.getIntValue("id");
            float speedRate = paramsObject.getFloatValue("speedRate");
            mAudioEffectManager.setMusicSpeedRate(id, speedRate);
            callbackSucc(cb);
        }else{
            callbackParam(cb,"id和speedRate参数为必填");
        }
    }

    @JSMethod(uiThread = false)
    public void getMusicCurrentPosInMS(JSONObject paramsObject,JSCallback cb) {
        if (!isAuth){
            callbackParam(cb,"您未创建sdktoken平台应用, 请先开通");
            return;
        }
        if (paramsObject.containsKey("id")){
            int id = paramsObject.getIntValue("id");
            long pos = mAudioEffectManager.getMusicCurrentPosInMS(id);
            // The SDK signals failure with -1, which replies {code:-1, msg}; any other value is
            // returned as {status:true, pos}.
            if (pos == -1L){
                callbackFail(cb,-1,"获取失败");
            }else{
                JSONObject resultJson = new JSONObject();
                resultJson.put("status", true);
                resultJson.put("pos",pos);
                cb.invoke(resultJson);
            }
        }else{
            callbackParam(cb,"id参数为必填");
        }
    }

    @JSMethod(uiThread = false)
    public void seekMusicToPosInMS(JSONObject paramsObject,JSCallback cb) {
        if (!isAuth){
            callbackParam(cb,"您未创建sdktoken平台应用, 请先开通");
            return;
        }
        if (paramsObject.containsKey("id") && paramsObject.containsKey("pts")){
            int id = paramsObject.getIntValue("id");
            // pts is read as an int number of milliseconds before being passed to the seek.
            int pts = paramsObject.getIntValue("pts");
            mAudioEffectManager.seekMusicToPosInMS(id, pts);
            callbackSucc(cb);
        }else{
            callbackParam(cb,"id和pts参数为必填");
        }
    }

    @JSMethod(uiThread = false)
    public void getMusicDurationInMS(JSONObject paramsObject,JSCallback cb) {
        if (!isAuth){
            callbackParam(cb,"您未创建sdktoken平台应用, 请先开通");
            return;
        }
        if (paramsObject.containsKey("path")){
            String path = paramsObject.getString("path");
            // Looked up by file path rather than by id; -1 again means failure, and other values
            // come back as {status:true, duration}.
            long duration = mAudioEffectManager.getMusicDurationInMS(path);
            if (duration == -1L){
                callbackFail(cb,-1,"获取失败");
            }else{
                JSONObject resultJson = new JSONObject();
                resultJson.put("status", true);
                resultJson.put("duration",duration);
                cb.invoke(resultJson);
            }

        }else{
            callbackParam(cb,"path参数为必填");
        }
    }

    @JSMethod(uiThread = false)
    public void sendRoomTextMsg(JSONObject paramsObject,JSCallback cb) {
        if (paramsObject.containsKey("msg")){
            String msg = paramsObject.getString("msg");
            // Inside the callback, msg is the SDK's result message, which shadows the text being
            // sent.
            mVoiceRoom.sendRoomTextMsg(msg, new TRTCVoiceRoomCallback.ActionCallback() {
                @Override
                public void onCallback(int code, String msg) {
                    if(code == 0) {
                        callbackSucc(cb);
                    } else {
                        callbackFail(cb,code,msg);
                    }
                }
            });

        }else{
            callbackParam(cb,"msg参数为必填");
        }
    }

    @JSMethod(uiThread = false)
    public void sendRoomCustomMsg(JSONObject paramsObject,JSCallback cb) {
        // Both the command and the message body are required; either missing gives code 110.
        if (paramsObject.containsKey("cmd") && paramsObject.containsKey("msg")){
            String cmd = paramsObject.getString("cmd");
            String msg = paramsObject.getString("msg");
            mVoiceRoom.sendRoomCustomMsg(cmd, msg, new TRTCVoiceRoomCallback.ActionCallback() {
                @Override
                public void onCallback(int code, String msg) {
                    if(code == 0) {
                        callbackSucc(cb);
                    } else {
                        callbackFail(cb,code,msg);
                    }
                }
            });
        }else{
            callbackParam(cb,"cmd和msg参数为必填");
        }
    }

    @JSMethod(uiThread = false)
    public void sendInvitation(JSONObject paramsObject,JSCallback cb) {
        if (paramsObject.containsKey("cmd") && paramsObject.containsKey("userId") && paramsObject.containsKey("content")) {
            String cmd = paramsObject.getString("cmd");
            String userId = paramsObject.getString("userId");
            String content = paramsObject.getString("content");
            // The invite id comes back at once; the callback answers once the send succeeds, with
            // that inviteId, or fails.
            final String[] inviteId = new String[1];
            // The one-element array lets the callback, created before sendInvitation returns, read
            // the id stored once it does.
            inviteId[0] = mVoiceRoom.sendInvitation(cmd, userId, content, new TRTCVoiceRoomCallback.ActionCallback() {
                @Override
                public void onCallback(int code, String msg) {
                    if (code != 0) {
                        callbackFail(cb, code, msg);
                        return;
                    }
                    JSONObject resultJson = new JSONObject();
                    resultJson.put("status", true);
                    resultJson.put("inviteId", inviteId[0]);
                    cb.invoke(resultJson);
                }
            });
        }else{
            callbackParam(cb,"cmd、userId和content参数为必填");
        }
    }

    @JSMethod(uiThread = false)
    public void acceptInvitation(JSONObject paramsObject,JSCallback cb) {
        if (!paramsObject.containsKey("inviteId")){
            // A missing inviteId replies with code 110.
            callbackParam(cb,"inviteId");
        }else{
            String inviteId = paramsObject.getString("inviteId");
            mVoiceRoom.acceptInvitation(inviteId, new TRTCVoiceRoomCallback.ActionCallback() {
                @Override
                public void onCallback(int code, String msg) {
                    if(code == 0) {
                        callbackSucc(cb);
                    } else {
                        callbackFail(cb,code,msg);
                    }
                }
            });

        }
    }
    @JSMethod(uiThread = false)
    public void rejectInvitation(JSONObject paramsObject,JSCallback cb) {
        if (paramsObject.containsKey("inviteId")){
            String inviteId = paramsObject.getString("inviteId");
            // Uses the inviteId from the request to answer it; the SDK result is mapped as
            // elsewhere.
            mVoiceRoom.rejectInvitation(inviteId, new TRTCVoiceRoomCallback.ActionCallback() {
                @Override
                public void onCallback(int code, String msg) {
                    if(code == 0) {
                        callbackSucc(cb);
                    } else {
                        callbackFail(cb,code,msg);
                    }
                }
            });
        }else{
            callbackParam(cb,"inviteId参数为必填");
        }
    }
    @JSMethod(uiThread = false)
    public void cancelInvitation(JSONObject paramsObject,JSCallback cb) {
        if (paramsObject.containsKey("inviteId")){
            String inviteId = paramsObject.getString("inviteId");
            // Withdraws an invitation by its id, the value sendInvitation returned to JS.
            mVoiceRoom.cancelInvitation(inviteId, new TRTCVoiceRoomCallback.ActionCallback() {
                @Override
                public void onCallback(int code, String msg) {
                    if(code == 0) {
                        callbackSucc(cb);
                    } else {
                        callbackFail(cb,code,msg);
                    }
                }
            });
        }else{
            callbackParam(cb,"inviteId参数为必填");
        }
    }

    /**
     * On Android 6.0 and later, collects which of the storage, camera and audio permissions are
     * not granted and asks for all of them in one request. Returns false when a request was made,
     * true otherwise, including below API 23 where runtime checks do not apply.
     */
    private Boolean checkPermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> lacksPermissions = new ArrayList<>();
            if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                lacksPermissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                lacksPermissions.add(android.Manifest.permission.CAMERA);
            }
            if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                lacksPermissions.add(android.Manifest.permission.RECORD_AUDIO);
            }
            if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                lacksPermissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (lacksPermissions.size() != 0) {
                // The cast requires the component's context to be an Activity; 0x1000 is the
                // request code the permission result is delivered with.
                ActivityCompat.requestPermissions((Activity)getContext(), lacksPermissions.toArray(new String[0]), 0x1000);
                return false;
            }
        }
        return true;
    }
    /**
     * Shapes error replies as {code, msg}; the msg-only overload fixes the code at 110 for missing
     * parameters and the auth gate.
     */
    private void callbackParam(JSCallback cb, int code, String msg) {
        JSONObject resultJson = new JSONObject();
        resultJson.put("code", code);
        resultJson.put("msg", msg);
        cb.invoke(resultJson);
    }
    private void callbackParam(JSCallback cb, String msg){
        callbackParam(cb,110,msg);
    }
    /**
     * Success replies carry only status; the single-argument form always sends true.
     */
    private void callbackSucc(JSCallback cb, Boolean status){
        JSONObject resultJson = new JSONObject();
        resultJson.put("status", status);
        cb.invoke(resultJson);
    }
    private void callbackSucc(JSCallback cb){
        callbackSucc(cb,true);
    }
    /**
     * Same {code, msg} shape as callbackParam; SDK failures pass their own code, while the
     * msg-only form uses 911.
     */
    private void callbackFail(JSCallback cb, int code, String msg){
        JSONObject resultJson = new JSONObject();
        resultJson.put("code", code);
        resultJson.put("msg", msg);
        cb.invoke(resultJson);
    }
    private void callbackFail(JSCallback cb, String msg){
        callbackFail(cb,911,msg);
    }

}
