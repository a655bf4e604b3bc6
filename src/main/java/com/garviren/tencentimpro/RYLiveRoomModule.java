/*
 * Exposes live-room and instant-messaging calls to Weex JavaScript, and each call answers through
 * its JSCallback with a JSON object. init must run first: it requests storage permissions, posts
 * the sdkAppId, package name and module tag to an auth path, and only when that check passes does
 * it fetch the data models and the shared TRTCLiveRoom. The live-room methods then test isAuth and
 * mLiveRoom before forwarding to the room and turning its result code into a reply, while the IM
 * methods go straight to V2TIMManager. Replies take three shapes: {"status":true} on success, code
 * 110 from the parameter and registration checks, and 911 or the SDK's own code for a failure.
 */
package com.garviren.tencentimpro;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garviren.tencentimpro.model.liveRoom.TRTCLiveRoom;
import com.garviren.tencentimpro.model.liveRoom.TRTCLiveRoomCallback;
import com.garviren.tencentimpro.model.liveRoom.TRTCLiveRoomDef;
import com.garviren.tencentimpro.model.liveRoom.TRTCLiveRoomDelegate;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMUserFullInfo;
import com.tencent.imsdk.v2.V2TIMValueCallback;

import java.util.ArrayList;
import java.util.List;

public class RYLiveRoomModule extends WXModule {

    private TRTCLiveRoom mLiveRoom;
    /**
     * Eager default, so the IM methods that skip the init checks still have a manager to call;
     * init fetches it again.
     */
    private V2TIMManager mTIMManager = V2TIMManager.getInstance();
    private RYTrtcLiveRoomDataModel dataModel;
    private RYLiveRoomListener mLiveRoomListener;
    /**
     * Eager default lets getLoginStatus, getUsersInfo and setSelfInfo map values without init
     * having run.
     */
    private RYLiveRoomModuleDataModel moduleDataModel = RYLiveRoomModuleDataModel.getInstance();
    /**
     * False until an init passes the licence check, so the "!this.isAuth" checks in the other
     * methods return the registration error before init.
     */
    private Boolean isAuth = false;

    /**
     * Kept-alive callback stored by setLiveRoomListener and cleared by removeLiveRoomListener.
     */
    private JSCallback mLiveRoomListenCallback;

    /**
     * A missing sdkAppId answers code 110 before any auth request is made. The permission request
     * made first is asynchronous, so init carries on without waiting for the user's answer.
     * authPath defaults to /app/impro/auth unless the caller passes one.
     */
    @JSMethod(uiThread = false)
    public void init(JSONObject object, JSCallback callback){

        checkPermission();

        if(!object.containsKey("sdkAppId")) {
            this.callbackParam(callback, "sdkAppId参数为必填");
            return;
        }

        int sdkAppId = object.getIntValue("sdkAppId");

        String packageName = mWXSDKInstance.getContext().getPackageName();

        JSONObject params = new JSONObject();
        params.put("sdkAppId", sdkAppId);
        params.put("packageName", packageName);
        params.put("module", "impro");

        String authPath = "/app/impro/auth";
        if(object.containsKey("authPath")) {
            authPath = object.getString("authPath");
        }

        // Overwrites any earlier result, so a later init that fails the check also locks out every
        // method gated on isAuth, even if a room is still set.
        isAuth = RYIMProUtils.getInstance().checkAuth(authPath, params);

        if(!isAuth) {

            this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");

            return;
        }

        dataModel = RYTrtcLiveRoomDataModel.getInstance();
        moduleDataModel = RYLiveRoomModuleDataModel.getInstance();

        // The live room is only set on a successful authorized init. The live-room methods answer
        // a failure without it.
        mLiveRoom = TRTCLiveRoom.sharedInstance(mWXSDKInstance.getContext());
        mTIMManager = V2TIMManager.getInstance();



        this.callbackSucc(callback);

    }

    /**
     * Registers one JS callback for all room events. It is handed to a new RYLiveRoomListener
     * whose delegate replaces any previous one on the room, then invoked once with
     * {"status":true}. Calling this again swaps in a fresh listener and callback.
     */
    @JSMethod(uiThread = false)
    public void setLiveRoomListener(JSONObject object, JSCallback callback) {

        if(!this.isAuth) {

            this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");

            return;
        }

        if(this.mLiveRoom == null) {
            this.callbackFail(callback, "请先初始化");
            return;
        }

        this.mLiveRoomListenCallback = callback;

        this.mLiveRoomListener = new RYLiveRoomListener();
        this.mLiveRoomListener.setCallback(callback);
        TRTCLiveRoomDelegate delegate = this.mLiveRoomListener.getListener();
        this.mLiveRoom.setDelegate(delegate);

        JSONObject callObject = new JSONObject();
        callObject.put("status", true);

        // invokeAndKeepAlive rather than invoke, since a plain invoke is one-shot and the callback
        // must stay usable for the events that follow.
        this.mLiveRoomListenCallback.invokeAndKeepAlive(callObject);

    }

    /**
     * Detaches the delegate before dropping the listener, so the room stops dispatching to the old
     * callback. The success reply goes to this call's own callback, not the kept-alive one.
     */
    @JSMethod(uiThread = false)
    public void removeLiveRoomListener(JSONObject object, JSCallback callback) {

        if(!this.isAuth) {

            this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");

            return;
        }

        if(this.mLiveRoom == null) {
            this.callbackFail(callback, "请先初始化");
            return;
        }

        if(this.mLiveRoomListenCallback != null) {
            this.mLiveRoomListenCallback = null;
        }

        this.mLiveRoom.setDelegate(null);
        this.mLiveRoomListener = null;

        this.callbackSucc(callback);
    }

    @JSMethod(uiThread = false)
    public void destroy(JSONObject object, JSCallback callback){

        if(!this.isAuth) {

            this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");

            return;
        }

        // Tears down the shared instance. After this mLiveRoom is null, so live-room calls answer a
        // failure until init runs again.
        TRTCLiveRoom.destroySharedInstance();
        this.mLiveRoom = null;

        this.callbackSucc(callback);

    }

    /**
     * sdkAppId and userId are required (code 110 otherwise). When userSig is absent it is fetched
     * synchronously from urlPath, default /app/impro/getusersig, for that userId. In the room's
     * result, code 0 gives {"status":true}, and any other code is passed back with its message
     * unchanged.
     */
    @JSMethod(uiThread = false)
    public void login(JSONObject object, JSCallback callback) {

        if(!this.isAuth) {

            this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");

            return;
        }

        if(this.mLiveRoom == null) {
            this.callbackFail(callback, "请先初始化");
            return;
        }

        if(!object.containsKey("sdkAppId") || !object.containsKey("userId")) {

            this.callbackParam(callback, "sdkAppId和userId参数为必填");

            return;
        }

        int sdkAppId   = object.getIntValue("sdkAppId");

        String userId  = object.getString("userId");
        String userSig = "";

        if(object.containsKey("userSig")) {

            userSig = object.getString("userSig");

        } else {

            if(!this.isAuth) {

                this.callbackParam(callback, "userSig参数为必填");

                return;
            }

            String urlPath = "/app/impro/getusersig";
            if(object.containsKey("urlPath")) {
                urlPath = object.getString("urlPath");
            }

            userSig = RYIMProUtils.getInstance().getUserSig(urlPath, userId);
        }

        // Null when "config" is absent or null. It is only read inside the null guard below, so the
        // defaults (no CDN, null domain) apply in that case.
        JSONObject config = object.getJSONObject("config");

        Boolean useCDNFirst = false;
        String cdnPlayDomain = null;

        if(config != null) {
            useCDNFirst  = config.getBooleanValue("useCDNFirst");
            cdnPlayDomain = config.getString("cdnPlayDomain");
        }

        // Example: config {"useCDNFirst":true} gives (true, null), because fastjson's getString
        // returns null for the missing cdnPlayDomain key. With no config the arguments are (false,
        // null).
        TRTCLiveRoomDef.TRTCLiveRoomConfig liveRoomConfig = new TRTCLiveRoomDef.TRTCLiveRoomConfig(
                useCDNFirst,
                cdnPlayDomain
        );

        this.mLiveRoom.login(sdkAppId, userId, userSig, liveRoomConfig, new TRTCLiveRoomCallback.ActionCallback() {
            @Override
            public void onCallback(int code, String msg) {

                if(code == 0) {

                    callbackSucc(callback);

                } else {

                    callbackFail(callback, code, msg);
                }
            }
        });
    }

    /**
     * Same guards as login without parameters. Room result 0 maps to success, and any other code
     * is returned as {"code":code,"msg":msg}.
     */
    @JSMethod(uiThread = false)
    public void logout(JSONObject object, JSCallback callback) {

        if(!this.isAuth) {

            this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");

            return;
        }

        if(this.mLiveRoom == null) {
            this.callbackFail(callback, "请先初始化");
            return;
        }

        this.mLiveRoom.logout(new TRTCLiveRoomCallback.ActionCallback() {
            @Override
            public void onCallback(int code, String msg) {

                if(code == 0) {

                    callbackSucc(callback);

                } else {

                    callbackFail(callback, code, msg);
                }
            }
        });
    }

    /**
     * At least one of userName or avatarUrl is required. A field the caller leaves out is passed
     * to the room as null.
     */
    @JSMethod(uiThread = false)
    public void setSelfProfile(JSONObject object, JSCallback callback) {

        if(!this.isAuth) {

            this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");

            return;
        }

        if(this.mLiveRoom == null) {
            this.callbackFail(callback, "请先初始化");
            return;
        }

        if(!object.containsKey("userName") && !object.containsKey("avatarUrl")) {
            this.callbackParam(callback, "userName和avatarUrl参数其中一个为必填");

            return;
        }

        String userName = object.containsKey("userName") ? object.getString("userName") : null;
        String avatarUrl = object.containsKey("avatarUrl") ? object.getString("avatarUrl") : null;

        this.mLiveRoom.setSelfProfile(userName, avatarUrl, new TRTCLiveRoomCallback.ActionCallback() {
            @Override
            public void onCallback(int code, String msg) {

                if(code == 0) {

                    callbackSucc(callback);

                } else {

                    callbackFail(callback, code, msg);
                }
            }
        });
    }

    //im
    @JSMethod(uiThread = false)
    public void getLoginUser(JSONObject object, JSCallback callback) {

        // Checks neither isAuth nor mLiveRoom and reads the IM login user directly from the
        // manager. An empty id answers code 911 instead of a user.
        String userId = this.mTIMManager.getLoginUser();

        if(userId.length() == 0) {

            this.callbackFail(callback, "获取登录用户失败");

            return;
        }

        JSONObject callObject = new JSONObject();
        callObject.put("status", true);
        callObject.put("userId", userId);

        callback.invoke(callObject);
    }

    /**
     * Translates the SDK status into the JS numbering through moduleDataModel. Any result below 0
     * is treated as a failure and answers code 911.
     */
    @JSMethod(uiThread = false)
    public void getLoginStatus(JSONObject object, JSCallback callback) {

        int status = this.mTIMManager.getLoginStatus();

        int loginStatus = this.moduleDataModel.jsLoginStatus(status);

        if(loginStatus > -1) {

            JSONObject callObject = new JSONObject();
            callObject.put("status", true);
            callObject.put("loginStatus", loginStatus);

            callback.invoke(callObject);

            return;
        }

        this.callbackFail(callback, "获取登录状态失败");
    }

    /**
     * Checks only mLiveRoom, not isAuth. Example: roomIdList [101, 102] becomes the List [101,
     * 102]. On code 0 the returned infos are converted into "roomList".
     */
    @JSMethod(uiThread = false)
    public void getRoomInfos(JSONObject object, JSCallback callback) {

        if(this.mLiveRoom == null) {
            this.callbackFail(callback, "请先初始化");
            return;
        }

        if(!object.containsKey("roomIdList")) {

            this.callbackParam(callback, "roomIdList参数为必填");

            return;
        }

        JSONArray roomIdList = object.getJSONArray("roomIdList");

        List<Integer> roomIds = new ArrayList<Integer>();

        for(int i = 0; i < roomIdList.size(); i++) {

            roomIds.add(roomIdList.getInteger(i).intValue());
        }

        this.mLiveRoom.getRoomInfos(roomIds, new TRTCLiveRoomCallback.RoomInfoCallback() {
            @Override
            public void onCallback(int code, String msg, List<TRTCLiveRoomDef.TRTCLiveRoomInfo> list) {
                if(code == 0) {

                    // dataModel is assigned in init just before mLiveRoom, so it is set whenever
                    // the null check above has passed.
                    JSONArray jsRoomList = RYLiveRoomModule.this.dataModel.jsLiveRoomInfoList(list);

                    JSONObject callObject = new JSONObject();
                    callObject.put("status", true);
                    callObject.put("roomList", jsRoomList);

                    callback.invoke(callObject);

                } else {

                    callbackFail(callback, code, msg);
                }
            }
        });
    }

    /**
     * Goes straight to the IM manager without the init checks. Ids are copied as strings in order.
     * The full infos come back under "infoList", or onError's code and message are returned.
     */
    @JSMethod(uiThread = false)
    public void getUsersInfo(JSONObject object, JSCallback callback) {

        if(!object.containsKey("userIdList")) {

            this.callbackParam(callback, "userIdList参数为必填");

            return;
        }

        List<String> userIdList = new ArrayList<String>();

        JSONArray jsUserIdList = object.getJSONArray("userIdList");

        for(int i = 0; i < jsUserIdList.size(); i++) {

            userIdList.add(jsUserIdList.getString(i));
        }

        V2TIMManager.getInstance().getUsersInfo(userIdList, new V2TIMValueCallback<List<V2TIMUserFullInfo>>() {
            @Override
            public void onError(int code, String msg) {
                callbackFail(callback, code, msg);
            }

            @Override
            public void onSuccess(List<V2TIMUserFullInfo> infoList) {

                JSONArray jsInfoList = moduleDataModel.jsUserFullInfoList(infoList);

                JSONObject callObject = new JSONObject();
                callObject.put("status", true);
                callObject.put("infoList", jsInfoList);

                callback.invoke(callObject);

            }
        });
    }

    /**
     * Builds a partial profile: only keys present in the object are set on fullInfo. gender and
     * allowType arrive as JS numbers and are mapped to SDK values through moduleDataModel,
     * birthday is read as a long, and customInfo is converted by hyCustomInfo.
     */
    @JSMethod(uiThread = false)
    public void setSelfInfo(JSONObject object, JSCallback callback) {

        V2TIMUserFullInfo fullInfo = new V2TIMUserFullInfo();

        if(object.containsKey("selfSignature")) {

            fullInfo.setSelfSignature(object.getString("selfSignature"));
        }

        if(object.containsKey("gender")) {

            int sex = object.getIntValue("gender");
            fullInfo.setGender(this.moduleDataModel.hyGender(sex));
        }

        if(object.containsKey("allowType")) {

            int allowType = object.getIntValue("allowType");
            fullInfo.setAllowType(this.moduleDataModel.hyFriendAllowType(allowType));
        }

        if(object.containsKey("nickName")) {

            fullInfo.setNickname(object.getString("nickName"));
        }

        if(object.containsKey("faceUrl")) {

            fullInfo.setFaceUrl(object.getString("faceUrl"));
        }

        if(object.containsKey("birthday")) {

            fullInfo.setBirthday(object.getLongValue("birthday"));
        }

        if(object.containsKey("level")) {

            fullInfo.setLevel(object.getIntValue("level"));
        }

        if(object.containsKey("role")) {

            fullInfo.setRole(object.getIntValue("role"));
        }

        if(object.containsKey("customInfo")) {

            JSONObject customInfo = object.getJSONObject("customInfo");
            fullInfo.setCustomInfo(this.moduleDataModel.hyCustomInfo(customInfo));
        }

        V2TIMManager.getInstance().setSelfInfo(fullInfo, new V2TIMCallback() {
            @Override
            public void onError(int code, String msg) {

                callbackFail(callback, code, msg);
            }

            @Override
            public void onSuccess() {

                callbackSucc(callback);
            }
        });
    }
    
    /**
     * On Android 6.0 (API 23) and later, collects whichever of the two storage permissions are not
     * yet granted and requests them together. Returns false when a request was made, and true
     * otherwise or on older versions. The Weex context must be an Activity for the cast to
     * succeed.
     */
    private Boolean checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionList = new ArrayList<String>();
            if (ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            if (permissionList.size() != 0) {
                ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(),
                        permissionList.toArray(new String[]{}),
                        0x1000);

                return false;
            }
        }

        return true;
    }

    /**
     * Reply for a rejected call, {"code":code,"msg":msg}, the same shape callbackFail builds.
     */
    private void callbackParam(JSCallback callback, int code, String msg) {

        JSONObject object = new JSONObject();

        object.put("code", code);
        object.put("msg", msg);

        callback.invoke(object);
    }

    /**
     * Fixed code 110 for parameter and registration errors. For example, a login without userId
     * answers {"code":110,"msg":"sdkAppId和userId参数为必填"}.
     */
    private void callbackParam(JSCallback callback, String msg) {

        this.callbackParam(callback, 110, msg);
    }

    private void callbackSucc(JSCallback callback, Boolean status) {

        JSONObject object = new JSONObject();

        object.put("status", status);

        callback.invoke(object);
    }

    /**
     * Plain success reply, {"status":true}.
     */
    private void callbackSucc(JSCallback callback) {

        this.callbackSucc(callback, true);
    }

    private void callbackFail(JSCallback callback, int code, String msg) {

        JSONObject object = new JSONObject();

        object.put("code", code);
        object.put("msg", msg);

        callback.invoke(object);
    }

    /**
     * Fixed code 911 for local failures such as a missing room. SDK errors use the other overload
     * and keep their own code.
     */
    private void callbackFail(JSCallback callback, String msg) {

        this.callbackFail(callback, 911, msg);
    }
}
