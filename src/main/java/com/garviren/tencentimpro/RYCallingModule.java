/*
 * Exposes calling, signaling invitations, group management, user profile and offline-push
 * operations to Weex JavaScript as module methods that each answer through a JSCallback. init must
 * run first. It starts a storage permission request, checks the app against the sdktoken auth
 * service, and only on success fetches the calling singleton and IM managers the other methods
 * use. Until then, every other method answers code 110. Requests are fastjson objects that are
 * checked for required keys and converted, partly by RYCallingModuleDataModel, into SDK objects.
 * Replies are {status:true,...} on success and {code,msg} on failure, while the three listener
 * setters keep their callback alive to forward events tagged by eventType.
 */
package com.garviren.tencentimpro;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garviren.tencentimpro.model.calling.TRTCCalling;
import com.garviren.tencentimpro.model.calling.TRTCCallingDelegate;
import com.garviren.tencentimpro.model.calling.impl.TRTCCallingImpl;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMCreateGroupMemberInfo;
import com.tencent.imsdk.v2.V2TIMGroupChangeInfo;
import com.tencent.imsdk.v2.V2TIMGroupInfo;
import com.tencent.imsdk.v2.V2TIMGroupListener;
import com.tencent.imsdk.v2.V2TIMGroupManager;
import com.tencent.imsdk.v2.V2TIMGroupMemberChangeInfo;
import com.tencent.imsdk.v2.V2TIMGroupMemberInfo;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMOfflinePushConfig;
import com.tencent.imsdk.v2.V2TIMOfflinePushInfo;
import com.tencent.imsdk.v2.V2TIMOfflinePushManager;
import com.tencent.imsdk.v2.V2TIMSignalingListener;
import com.tencent.imsdk.v2.V2TIMSignalingManager;
import com.tencent.imsdk.v2.V2TIMUserFullInfo;
import com.tencent.imsdk.v2.V2TIMValueCallback;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Fields set by init stay null until the auth check passes. Each listener field holds at most the
 * one listener this module registered, alongside the kept-alive JS callback that listener forwards
 * to.
 */
public class RYCallingModule extends WXModule {
    /**
     * Wrapper whose getListener() delegate is registered on calling. It is replaced on each
     * setCallingListener and nulled on removal, and the reference is kept so the old delegate can
     * still be removed.
     */
    private RYCallingListener mCallingListener;
    /**
     * Converter between JS codes and SDK values (login status, group, member, user, gender, allow
     * type, custom info), fetched in init.
     */
    private RYCallingModuleDataModel moduleDataModel;
    /**
     * Calling singleton bound to the Weex context; login, logout, destroy and the delegate list
     * all go through it.
     */
    private TRTCCalling calling;
    /**
     * Kept-alive JS callback for calling events, handed to each new RYCallingListener.
     */
    private JSCallback mCallingListenCallback;
    private RYTrtcCallingDataModel dataModel;
    /**
     * Volume flag handed to each new RYCallingListener. It is read from data only while it is
     * still false, so once one call sets it to true it stays true for later setCallingListener
     * calls.
     */
    private Boolean isUserVolume = false;
    /**
     * Result of the most recent init auth check. Every other JS method tests it first and answers
     * code 110 while it is false.
     */
    private Boolean isAuth = false;
    /**
     * Signaling manager used for invitations and for adding or removing mSignalingListener.
     */
    private V2TIMSignalingManager mSignalingManager;
    /**
     * Signaling listener currently added by this module, or null. It is removed before a
     * replacement is added.
     */
    private V2TIMSignalingListener mSignalingListener;
    /**
     * Kept-alive JS callback for signaling events. Each handler checks it for null before
     * forwarding, so nulling it silences the listener.
     */
    private JSCallback mSignalingListenCallback;
    /**
     * IM manager used for login state, simple group calls, user profiles and installing the group
     * listener.
     */
    private V2TIMManager mTIMManager;
    /**
     * Group listener last built by setGroupListener, or null after removeGroupListener.
     */
    private V2TIMGroupListener mGroupListener;
    /**
     * Kept-alive JS callback for group events; each group handler returns early while it is null.
     */
    private JSCallback mGroupListenCallback;
    /**
     * Group manager, used only to create a group together with an initial member list.
     */
    private V2TIMGroupManager mTIMGroupManager;
    /**
     * Offline push manager used for the push config and the background/foreground unread-count
     * calls.
     */
    private V2TIMOfflinePushManager mTIMOfflinePushManager;

    /**
     * Entry point that must succeed before any other method does anything. It requires sdkAppId
     * and runs the auth check. Only after that does it fetch the shared singletons, then it
     * replies {status:true}, or {code:110,msg} when a step fails.
     */
    @JSMethod(uiThread = false)
    public void init(JSONObject data, JSCallback callback) {
        // Starts a storage permission request when one is needed. init carries on without using
        // the boolean it returns.
        this.checkPermission();
        // A missing sdkAppId answers code 110 before auth is attempted, and isAuth keeps its
        // earlier value.
        if(!data.containsKey("sdkAppId")){
            this.callbackParam(callback,"sdkAppId参数为必填");
            return;
        }
        int sdkAppId = data.getIntValue("sdkAppId");
        // 检查sdkToken鉴权信息
        String packageName = mWXSDKInstance.getContext().getPackageName();
        // The auth payload carries sdkAppId, the package name of the Weex context's app and the
        // fixed module tag "impro", and it is sent to the /app/impro/auth path.
        JSONObject checkData = new JSONObject();
        checkData.put("sdkAppId", sdkAppId);
        checkData.put("packageName", packageName);
        checkData.put("module", "impro");
        // The result overwrites isAuth, so a later init that fails auth also disables the methods
        // that an earlier successful init had enabled.
        isAuth = RYIMProUtils.getInstance().checkAuth("/app/impro/auth", checkData);
        if (!isAuth){
            this.callbackParam(callback,"您未注册sdktoken平台应用, 请先开通");
            return;
        }

        // The singletons and managers are fetched only after auth passes. If auth fails, these
        // fields stay as they were, which is null on a first failure.
        dataModel = RYTrtcCallingDataModel.getInstance();
        moduleDataModel = RYCallingModuleDataModel.getInstance();

        calling = TRTCCallingImpl.sharedInstance(mWXSDKInstance.getContext());
        mTIMManager = V2TIMManager.getInstance();
        mSignalingManager = V2TIMManager.getSignalingManager();
        mTIMGroupManager = V2TIMManager.getGroupManager();
        mTIMOfflinePushManager = V2TIMManager.getOfflinePushManager();
        this.callbackSucc(callback);
    }

    /**
     * Makes the given callback a long-lived sink for calling events. The callback first gets
     * {status:true} through invokeAndKeepAlive, then every event RYCallingListener forwards.
     * Requires a successful init because it uses calling.
     */
    @JSMethod(uiThread = false)
    public void setCallingListener(JSONObject data, JSCallback callback){
        if (!isAuth){
            this.callbackParam(callback,"您未注册sdktoken平台应用, 请先开通");
            return;
        }
        this.mCallingListenCallback = callback;
        // Once isUserVolume is true it is not read again, so passing isUserVolume:false later
        // leaves it true.
        if (this.isUserVolume == false){
            this.isUserVolume = data.getBooleanValue("isUserVolume");
        }
        // Each call builds a new listener and delegate. The delegate of an earlier call is
        // removed first, so events reach JS once.
        if (this.mCallingListener != null){
            calling.removeDelegate(this.mCallingListener.getListener());
        }
        // The new listener receives the callback and volume flag before its delegate is added, so
        // it is fully set up when the first event arrives.
        this.mCallingListener = new RYCallingListener();
        this.mCallingListener.setCallback(this.mCallingListenCallback);
        this.mCallingListener.setIsUserVolume(this.isUserVolume);
        TRTCCallingDelegate listener = this.mCallingListener.getListener();
        calling.addDelegate(listener);
        JSONObject res = new JSONObject();
        res.put("status",true);
        // invokeAndKeepAlive rather than invoke, because a Weex callback used with invoke cannot
        // be called again, and this one must still deliver events.
        this.mCallingListenCallback.invokeAndKeepAlive(res);
    }

    /**
     * Detaches calling events from JS by dropping the kept-alive callback and removing the
     * registered delegate, then replies {status:true}. Calling it twice is harmless, because the
     * second call finds mCallingListener null.
     */
    @JSMethod(uiThread = false)
    public void removeCallingListener(JSONObject data, JSCallback callback){
        if (!isAuth){
            this.callbackParam(callback,"您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (this.mCallingListenCallback != null){
            this.mCallingListenCallback = null;
        }
        // Removes the delegate of the listener created by the last setCallingListener, the only
        // one registered. With none registered there is nothing to remove.
        if (this.mCallingListener != null){
            TRTCCallingDelegate listener = this.mCallingListener.getListener();
            calling.removeDelegate(listener);
            this.mCallingListener = null;
        }
        this.callbackSucc(callback);
    }

    /**
     * Destroys the calling singleton and replies {status:true}. The listener fields and isAuth are
     * left untouched.
     */
    @JSMethod(uiThread = false)
    public void destroy(JSONObject data, JSCallback callback){
        if (!isAuth){
            this.callbackParam(callback,"您未注册sdktoken平台应用, 请先开通");
            return;
        }
        calling.destroy();
        this.callbackSucc(callback);
    }

    /**
     * Logs in to the calling component with sdkAppId, userId and a user signature. When userSig is
     * absent, the signature comes from RYIMProUtils.getUserSig for that userId at the
     * /app/impro/getusersig path. The reply waits for the ActionCallBack and is {status:true}, or
     * {code,msg} carrying the SDK's error code.
     */
    @JSMethod(uiThread = false)
    public void login(JSONObject data, JSCallback callback){
        if(!isAuth){
            this.callbackParam(callback,"您未注册sdktoken平台应用, 请先开通");
            return;
        }
        // Both keys are required; for example, {userId:"u1"} alone answers code 110 and no login
        // is attempted.
        if(!data.containsKey("sdkAppId") || !data.containsKey("userId")){
            this.callbackParam(callback,"sdkAppId和userId参数为必填");
            return;
        }
        int sdkAppId = data.getIntValue("sdkAppId");
        String userId = data.getString("userId");
        String userSig = null;
        if (data.containsKey("userSig")) {
            userSig = data.getString("userSig");
        }else {
            if (!isAuth){
                this.callbackParam(callback,"userSig参数为必填");
                return;
            }
            userSig = RYIMProUtils.getInstance().getUserSig("/app/impro/getusersig", userId);
        }
        // The JS callback is captured by the anonymous ActionCallBack and answered exactly once,
        // from either onError or onSuccess.
        calling.login(sdkAppId,userId,userSig, new TRTCCalling.ActionCallBack() {
            @Override
            public void onError(int code, String msg) {
                RYCallingModule.this.callbackFail(callback,code,msg);
            }
            @Override
            public void onSuccess() {
                RYCallingModule.this.callbackSucc(callback);
            }
        });
    }

    /**
     * Logs out of the calling component and answers through the same ActionCallBack mapping as
     * login.
     */
    @JSMethod(uiThread = false)
    public void logout(JSONObject data, JSCallback callback){
        if(!isAuth){
            this.callbackParam(callback,"您未注册sdktoken平台应用, 请先开通");
            return;
        }
        calling.logout(new TRTCCalling.ActionCallBack() {
            @Override
            public void onError(int code, String msg) {
                RYCallingModule.this.callbackFail(callback,code,msg);
            }
            @Override
            public void onSuccess() {
                RYCallingModule.this.callbackSucc(callback);
            }
        });
    }

    /**
     * Reads the logged-in user ID synchronously from the IM manager. An empty ID is treated as not
     * logged in and answers {code:911} through callbackFail(String); otherwise the reply is
     * {status:true,userId}.
     */
    @JSMethod(uiThread = false)
    public void getLoginUser(JSONObject data, JSCallback callback){
        if(!isAuth){
            this.callbackParam(callback,"您未注册sdktoken平台应用, 请先开通");
            return;
        }
        String userId = mTIMManager.getLoginUser();
        if (userId.length() != 0) {
            JSONObject res = new JSONObject();
            res.put("status",true);
            res.put("userId",userId);
            callback.invoke(res);
            return;
        }
        this.callbackFail(callback,"获取登录用户失败");
    }

    /**
     * Reads the SDK login status and maps it to its JS value with jsLoginStatus. Any mapped value
     * of 0 or more is returned as loginStatus, and a negative result is treated as unmapped and
     * answers code 911.
     */
    @JSMethod(uiThread = false)
    public void getLoginStatus(JSONObject data, JSCallback callback){
        if(!isAuth){
            this.callbackParam(callback,"您未注册sdktoken平台应用, 请先开通");
            return;
        }
        int status = mTIMManager.getLoginStatus();
        status = this.moduleDataModel.jsLoginStatus(status);
        if (status > -1){
            JSONObject res = new JSONObject();
            res.put("status",true);
            res.put("loginStatus",status);
            callback.invoke(res);
            return;
        }
        this.callbackFail(callback,"获取登录状态失败");
    }

    /**
     * Replaces this module's signaling listener with a new one. The new listener turns invitation
     * events into JSON tagged with eventType and inviteId and sends them through the kept-alive
     * callback, which first receives {status:true}.
     */
    @JSMethod(uiThread = false)
    public void setSignalingListener(JSONObject data, JSCallback callback){
        if(!isAuth){
            this.callbackParam(callback,"您未注册sdktoken平台应用, 请先开通");
            return;
        }
        // The field is set before the listener is built because the handlers read the field at
        // event time rather than the parameter. removeSignalingListener can therefore silence them
        // by nulling it.
        this.mSignalingListenCallback = callback;
        if (this.mSignalingListener != null){
            mSignalingManager.removeSignalingListener(this.mSignalingListener);
        }
        this.mSignalingListener = new V2TIMSignalingListener() {
            @Override
            public void onReceiveNewInvitation(String inviteID, String inviter, String groupID, List<String> inviteeList, String data) {
                // Each handler calls the base implementation first, then forwards only while a JS
                // callback is set.
                super.onReceiveNewInvitation(inviteID, inviter, groupID, inviteeList, data);
                // 收到邀请
                if (mSignalingListenCallback == null) return;
                // The invitee list is copied element by element into a JSONArray, so an empty list
                // is sent as [].
                JSONArray inviteeArray = new JSONArray();
                for (int i = 0; i < inviteeList.size(); i++) {
                    String invitee = inviteeList.get(i);
                    inviteeArray.add(invitee);
                }
                // Example event: {eventType:"onReceiveNewInvitation", inviteId, inviter, groupId,
                // inviteeList:["u2","u3"], data}. groupId is passed through as the SDK gave it.
                JSONObject res = new JSONObject();
                res.put("eventType","onReceiveNewInvitation");
                res.put("inviteId",inviteID);
                res.put("inviter",inviter);
                res.put("groupId",groupID);
                res.put("inviteeList",inviteeArray);
                res.put("data",data);
                mSignalingListenCallback.invokeAndKeepAlive(res);
            }

            @Override
            public void onInviteeAccepted(String inviteID, String invitee, String data) {
                // Forwards inviteId, the invitee and the custom data string unchanged; no array is
                // built here.
                super.onInviteeAccepted(inviteID, invitee, data);
                // invitee 接受邀请
                if (mSignalingListenCallback == null) return;
                JSONObject res = new JSONObject();
                res.put("eventType","onInviteeAccepted");
                res.put("inviteId",inviteID);
                res.put("invitee",invitee);
                res.put("data",data);
                mSignalingListenCallback.invokeAndKeepAlive(res);
            }

            @Override
            public void onInviteeRejected(String inviteID, String invitee, String data) {
                // Same shape as onInviteeAccepted, with only the eventType differing, so JS must
                // switch on eventType.
                super.onInviteeRejected(inviteID, invitee, data);
                // invitee 拒绝邀请
                if (mSignalingListenCallback == null) return;
                JSONObject res = new JSONObject();
                res.put("eventType","onInviteeRejected");
                res.put("inviteId",inviteID);
                res.put("invitee",invitee);
                res.put("data",data);
                mSignalingListenCallback.invokeAndKeepAlive(res);
            }

            @Override
            public void onInvitationCancelled(String inviteID, String inviter, String data) {
                // Carries the inviter rather than an invitee, along with the inviteId and custom
                // data.
                super.onInvitationCancelled(inviteID, inviter, data);
                // 邀请发起者取消邀请
                if (mSignalingListenCallback == null) return;
                JSONObject res = new JSONObject();
                res.put("eventType","onInvitationCancelled");
                res.put("inviteId",inviteID);
                res.put("inviter",inviter);
                res.put("data",data);
                mSignalingListenCallback.invokeAndKeepAlive(res);
            }

            @Override
            public void onInvitationTimeout(String inviteID, List<String> inviteeList) {
                // This is the only signaling event without a data field; it carries the inviteId
                // and the invitee list reported with the timeout.
                super.onInvitationTimeout(inviteID, inviteeList);
                // 邀请超时
                if (mSignalingListenCallback == null) return;
                JSONArray inviteeArray = new JSONArray();
                for (int i = 0; i < inviteeList.size(); i++) {
                    String invitee = inviteeList.get(i);
                    inviteeArray.add(invitee);
                }
                JSONObject res = new JSONObject();
                res.put("eventType","onInvitationTimeout");
                res.put("inviteId",inviteID);
                res.put("inviteeList",inviteeArray);
                mSignalingListenCallback.invokeAndKeepAlive(res);
            }
        };
        // addSignalingListener adds rather than replaces. The listener of an earlier call was
        // removed above, so each event reaches JS once.
        mSignalingManager.addSignalingListener(mSignalingListener);
        JSONObject res = new JSONObject();
        res.put("status",true);
        mSignalingListenCallback.invokeAndKeepAlive(res);
    }

    /**
     * Drops the callback reference, then unregisters the current listener and forgets it, so a
     * later setSignalingListener finds nothing to remove. Replies {status:true}.
     */
    @JSMethod(uiThread = false)
    public void removeSignalingListener(JSONObject data, JSCallback callback){
        if(!isAuth){
            this.callbackParam(callback,"您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (this.mSignalingListenCallback != null){
            this.mSignalingListenCallback = null;
        }
        mSignalingManager.removeSignalingListener(mSignalingListener);
        mSignalingListener = null;
        this.callbackSucc(callback);
    }

    /**
     * Sends a one-to-one invitation carrying a custom data string. Optional keys control offline
     * push, the push content and the timeout. The reply waits for the SDK callback and is
     * {status:true,inviteId} or {code,msg}.
     */
    @JSMethod(uiThread = false)
    public void invite(JSONObject data, JSCallback callback){
        if(!isAuth){
            this.callbackParam(callback,"您未注册sdktoken平台应用, 请先开通");
            return;
        }
        // 发起邀请
        Boolean onlineUserOnly = false;/*false表示用户不在线时会进行离线推送*/
        // Both invitee and data must be present; otherwise control falls through to the code 110
        // reply at the end.
        if (data.containsKey("invitee") && data.containsKey("data")) {
            String invitee = data.getString("invitee");
            String dataStr = data.getString("data");
            if (data.containsKey("onlineUserOnly")) {
                onlineUserOnly = data.getBooleanValue("onlineUserOnly");
            }
            V2TIMOfflinePushInfo offlinePushInfo = null;
            // Push info is built only when offline users should be reached; with onlineUserOnly
            // true it stays null. If data has no offlinePushInfo object, an empty
            // V2TIMOfflinePushInfo is still passed.
            if (!onlineUserOnly){
                offlinePushInfo = new V2TIMOfflinePushInfo();
                if (data.containsKey("offlinePushInfo")){
                    JSONObject pushInfo = data.getJSONObject("offlinePushInfo");
                    if (pushInfo.containsKey("disablePush")){
                        // disablePush is read with getBoolean, so the value is passed as JS gave
                        // it.
                        offlinePushInfo.disablePush(pushInfo.getBoolean("disablePush"));
                    }
                    // Once offlinePushInfo is given, title and desc are both required. If either
                    // is missing, the call answers code 110 and returns before any invite is sent.
                    if (pushInfo.containsKey("title") && pushInfo.containsKey("desc")){
                        String title = pushInfo.getString("title");
                        String desc = pushInfo.getString("desc");
                        offlinePushInfo.setTitle(title);
                        offlinePushInfo.setDesc(desc);
                    }else{
                        this.callbackParam(callback,"offlinePushInfo的title和desc参数为必填");
                        return;
                    }
                    if (pushInfo.containsKey("ext")){
                        // The ext string is converted to bytes in the platform's default charset.
                        offlinePushInfo.setExt(pushInfo.getString("ext").getBytes());
                    }
                    if (pushInfo.containsKey("channelId")){
                        // channelId and classification are applied only through the Android
                        // vendor-specific setters named here, with classification read as an int.
                        offlinePushInfo.setAndroidOPPOChannelID(pushInfo.getString("channelId"));
                    }
                    if (pushInfo.containsKey("classification")){
                        offlinePushInfo.setAndroidVIVOClassification(pushInfo.getIntValue("classification"));
                    }
                }
            }
            // timeout defaults to 0 when it is absent and is passed to the SDK unchanged.
            int timeout = 0;
            if (data.containsKey("timeout")){
                timeout = data.getIntValue("timeout");
            }
            // invite returns the invite ID synchronously. The reply with that ID waits for the
            // server's onSuccess; an onError answers with a code instead of status.
            final String[] inviteID = new String[1];
            // The one-element array is a final holder that the anonymous callback can capture. Its
            // slot is filled with the value invite returns, and onSuccess reads that slot.
            // Example: {invitee:"u2", data:"{}", onlineUserOnly:true} sends no push info, uses
            // timeout 0 and replies {status:true,inviteId}.
            inviteID[0] = mSignalingManager.invite(invitee, dataStr, onlineUserOnly, offlinePushInfo, timeout, new V2TIMCallback() {
                @Override
                public void onSuccess() {
                    JSONObject res = new JSONObject();
                    res.put("status",true);
                    res.put("inviteId",inviteID[0]);
                    callback.invoke(res);
                }

                @Override
                public void onError(int code, String desc) {
                    RYCallingModule.this.callbackFail(callback,code,desc);
                }
            });
            return;
        }
        this.callbackParam(callback,"invitee和data为必填参数");
    }

    /**
     * Invites several members of a group with one call and replies with the single invite ID, or
     * with {code,msg} from the SDK. Missing groupId, inviteeList or data answers code 110.
     */
    @JSMethod(uiThread = false)
    public void inviteInGroup(JSONObject data, JSCallback callback){
        if(!isAuth){
            this.callbackParam(callback,"您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (data.containsKey("groupId") && data.containsKey("inviteeList") && data.containsKey("data")) {
            String groupId = data.getString("groupId");
            JSONArray inviteeList = data.getJSONArray("inviteeList");
            String dataStr = data.getString("data");
            List<String> list = new ArrayList<>();
            // Each element is read with getString into a plain List for the SDK. An empty
            // inviteeList array is passed on as an empty list.
            for (int i = 0; i < inviteeList.size(); i++) {
                String invitee = inviteeList.getString(i);
                list.add(invitee);
            }
            // onlineUserOnly and timeout default to false and 0, the same defaults invite uses.
            Boolean onlineUserOnly = false;
            if (data.containsKey("onlineUserOnly")){
                onlineUserOnly = data.getBooleanValue("onlineUserOnly");
            }
            int timeout = 0;
            if (data.containsKey("timeout")){
                timeout = data.getIntValue("timeout");
            }
            // As with invite, the ID is returned synchronously and reported on the server's
            // onSuccess, or the error on onError. No offline push info is passed for group invites.
            final String[] inviteID = new String[1];
            inviteID[0] = mSignalingManager.inviteInGroup(groupId, list, dataStr, onlineUserOnly, timeout, new V2TIMCallback() {
                @Override
                public void onSuccess() {
                    JSONObject res = new JSONObject();
                    res.put("status",true);
                    res.put("inviteId",inviteID[0]);
                    callback.invoke(res);
                }
                @Override
                public void onError(int code, String desc) {
                    RYCallingModule.this.callbackFail(callback,code,desc);
                }
            });
            return;
        }
        this.callbackParam(callback,"groupId、inviteeList和data为必填参数");
    }

    /**
     * Cancels an invitation by inviteId, with a custom data string. A missing key answers
     * {code:911} through callbackFail, not the 110 that invite uses.
     */
    @JSMethod(uiThread = false)
    public void cancel(JSONObject data, JSCallback callback){
        if(!isAuth){
            this.callbackParam(callback,"您未注册sdktoken平台应用, 请先开通");
            return;
        }
        // 取消邀请
        if (data.containsKey("inviteId") && data.containsKey("data")) {
            String inviteId = data.getString("inviteId");
            String dataStr = data.getString("data");
            mSignalingManager.cancel(inviteId, dataStr, new V2TIMCallback() {
                @Override
                public void onSuccess() {
                    RYCallingModule.this.callbackSucc(callback);
                }
                @Override
                public void onError(int code, String desc) {
                    RYCallingModule.this.callbackFail(callback,code,desc);
                }
            });
            return;
        }
        this.callbackFail(callback,"inviteId和data为必填参数");
    }

    /**
     * Accepts an invitation by inviteId with custom data, and replies {status:true} or the SDK's
     * {code,msg}. A missing key answers code 911.
     */
    @JSMethod(uiThread = false)
    public void accept(JSONObject data, JSCallback callback){
        if(!isAuth){
            this.callbackParam(callback,"您未注册sdktoken平台应用, 请先开通");
            return;
        }
        // 接受邀请
        if (data.containsKey("inviteId") && data.containsKey("data")) {
            String inviteId = data.getString("inviteId");
            String dataStr = data.getString("data");
            mSignalingManager.accept(inviteId, dataStr, new V2TIMCallback() {
                @Override
                public void onSuccess() {
                    RYCallingModule.this.callbackSucc(callback);
                }

                @Override
                public void onError(int code, String desc) {
                    RYCallingModule.this.callbackFail(callback,code,desc);
                }
            });
            return;
        }
        this.callbackFail(callback,"inviteId和data为必填参数");
    }

    /**
     * Rejects an invitation by inviteId with custom data, following the same key rules and reply
     * shapes as accept.
     */
    @JSMethod(uiThread = false)
    public void reject(JSONObject data, JSCallback callback){
        if(!isAuth){
            this.callbackParam(callback,"您未注册sdktoken平台应用, 请先开通");
            return;
        }
        // 拒绝邀请
        if (data.containsKey("inviteId") && data.containsKey("data")) {
            String inviteId = data.getString("inviteId");
            String dataStr = data.getString("data");
            mSignalingManager.reject(inviteId, dataStr, new V2TIMCallback() {
                @Override
                public void onSuccess() {
                    RYCallingModule.this.callbackSucc(callback);
                }
                @Override
                public void onError(int code, String desc) {
                    RYCallingModule.this.callbackFail(callback,code,desc);
                }
            });
            return;
        }
        this.callbackFail(callback,"inviteId和data为必填参数");
    }


    /**
     * Builds a new group listener and installs it with mTIMManager.setGroupListener. Each handler
     * turns its group event into JSON with eventType and groupId, converting SDK member and change
     * objects through moduleDataModel, and sends it via the kept-alive callback. The callback
     * first receives {status:true}.
     */
    @JSMethod(uiThread = false)
    public void setGroupListener(JSONObject data, JSCallback callback){
        if(!isAuth){
            this.callbackParam(callback,"您未注册sdktoken平台应用, 请先开通");
            return;
        }
        // The handlers read this field rather than the parameter, so removeGroupListener stops
        // forwarding by nulling it.
        this.mGroupListenCallback = callback;
        this.mGroupListener = new V2TIMGroupListener() {
            /**
                * 收到群内自定义（Rest API 下发）消息的回调
                *
                * @param groupID    群ID
                * @param customData 自定义数据
                */
            public void onReceiveRESTCustomData(String groupID, byte[] customData) {
                super.onReceiveRESTCustomData(groupID, customData);
                if (null == mGroupListenCallback) return;
                // customDataStr stays null if the charset lookup throws, and the event is still
                // sent with customData set to null.
                String customDataStr = null;
                try {
                    customDataStr = new String(customData, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    RYCallingModule.this.callbackFail(callback,e.getLocalizedMessage());
                }

                JSONObject res = new JSONObject();
                res.put("eventType","onReceiveRESTCustomData");
                res.put("groupId",groupID);
                res.put("customData",customDataStr);
                mGroupListenCallback.invokeAndKeepAlive(res);
            }

            /**
                * 群属性变更的回调
                *
                * @param groupID       群ID
                * @param groupAttribMap 群属性
                */
            public void onGroupAttributeChanged(String groupID, Map<String, String> groupAttribMap) {
                super.onGroupAttributeChanged(groupID, groupAttribMap);
                if (null == mGroupListenCallback) return;

                JSONObject attributeMap = new JSONObject();
                // Keys are copied into an array and each value is looked up in turn. String keys
                // are cast back to String, so an empty map is sent as {}.
                Object[] keys = groupAttribMap.keySet().toArray();
                for (Object key : keys) {
                    String value = groupAttribMap.get(key);
                    attributeMap.put((String) key, value);
                }

                JSONObject res = new JSONObject();
                res.put("eventType","onGroupAttributeChanged");
                res.put("groupId",groupID);
                res.put("attributes", attributeMap);
                mGroupListenCallback.invokeAndKeepAlive(res);
            }

            /**
                * 成员进群回调
                *
                * @param groupID        群ID
                * @param memberInfoList 成员列表
                */
            @Override
            public void onMemberEnter(String groupID, List<V2TIMGroupMemberInfo> memberInfoList) {
                super.onMemberEnter(groupID, memberInfoList);
                if (null == mGroupListenCallback) return;
                // jsGroupMemberInfoList turns the SDK member list into the memberList array.
                JSONArray jsMembers = moduleDataModel.jsGroupMemberInfoList(memberInfoList);
                JSONObject res = new JSONObject();
                res.put("eventType","onMemberEnter");
                res.put("groupId",groupID);
                res.put("memberList", jsMembers);
                mGroupListenCallback.invokeAndKeepAlive(res);
            }

            /**
                * 成员退群回调
                *
                * @param groupID    群ID
                * @param memberInfo 成员信息
                */
            @Override
            public void onMemberLeave(String groupID, V2TIMGroupMemberInfo memberInfo) {
                super.onMemberLeave(groupID, memberInfo);
                if (null == mGroupListenCallback) return;
                // A single member is converted with jsGroupMemberInfo and sent under member.
                JSONObject member = moduleDataModel.jsGroupMemberInfo(memberInfo);
                JSONObject res = new JSONObject();
                res.put("eventType","onMemberLeave");
                res.put("groupId",groupID);
                res.put("member", member);
                mGroupListenCallback.invokeAndKeepAlive(res);
            }

            /**
                * 成员被邀请进群的回调
                *
                * @param groupID        群ID
                * @param opUser         操作人信息
                * @param memberInfoList 成员信息
                */
            @Override
            public void onMemberInvited(String groupID, V2TIMGroupMemberInfo opUser, List<V2TIMGroupMemberInfo> memberInfoList) {
                super.onMemberInvited(groupID, opUser, memberInfoList);
                if (null == mGroupListenCallback) return;
                // The operator and the affected members are converted separately; opUser is an
                // object and memberList is an array.
                JSONObject opUserObject = moduleDataModel.jsGroupMemberInfo(opUser);
                JSONArray jsMembers = moduleDataModel.jsGroupMemberInfoList(memberInfoList);
                JSONObject res = new JSONObject();
                res.put("eventType","onMemberInvited");
                res.put("groupId",groupID);
                res.put("opUser",opUserObject);
                res.put("memberList",jsMembers);
                mGroupListenCallback.invokeAndKeepAlive(res);
            }

            /**
                * 成员被踢出群的回调
                *
                * @param groupID        群ID
                * @param opUser         操作人信息
                * @param memberInfoList 成员信息
                */
            @Override
            public void onMemberKicked(String groupID, V2TIMGroupMemberInfo opUser, List<V2TIMGroupMemberInfo> memberInfoList) {
                super.onMemberKicked(groupID, opUser, memberInfoList);
                if (null == mGroupListenCallback) return;
                // Same shape as onMemberInvited, with only the eventType differing.
                JSONObject opUserObject = moduleDataModel.jsGroupMemberInfo(opUser);
                JSONArray jsMembers = moduleDataModel.jsGroupMemberInfoList(memberInfoList);
                JSONObject res = new JSONObject();
                res.put("eventType","onMemberKicked");
                res.put("groupId",groupID);
                res.put("opUser",opUserObject);
                res.put("memberList",jsMembers);
                mGroupListenCallback.invokeAndKeepAlive(res);
            }

            /**
                * 成员信息改变的回调
                *
                * @param groupID    群ID
                * @param v2TIMGroupMemberChangeInfoList 成员
                */
            @Override
            public void onMemberInfoChanged(String groupID, List<V2TIMGroupMemberChangeInfo> v2TIMGroupMemberChangeInfoList) {
                super.onMemberInfoChanged(groupID, v2TIMGroupMemberChangeInfoList);
                if (null == mGroupListenCallback) return;
                // Member change entries become the infoList array through
                // jsGroupMemberChangeInfoList.
                JSONArray objects = moduleDataModel.jsGroupMemberChangeInfoList(v2TIMGroupMemberChangeInfoList);
                JSONObject res = new JSONObject();
                res.put("eventType","onMemberInfoChanged");
                res.put("groupId",groupID);
                res.put("infoList",objects);
                mGroupListenCallback.invokeAndKeepAlive(res);
            }

            /**
                * 创建群的回调
                *
                * @param groupID 群ID
                */
            @Override
            public void onGroupCreated(String groupID) {
                // Carries only groupId.
                super.onGroupCreated(groupID);
                if (null == mGroupListenCallback) return;
                JSONObject res = new JSONObject();
                res.put("eventType","onGroupCreated");
                res.put("groupId",groupID);
                mGroupListenCallback.invokeAndKeepAlive(res);
            }

            /**
                * 群被解散的回调
                *
                * @param groupID 群ID
                * @param opUser  操作人信息
                */
            @Override
            public void onGroupDismissed(String groupID, V2TIMGroupMemberInfo opUser) {
                super.onGroupDismissed(groupID, opUser);
                if (null == mGroupListenCallback) return;
                // The operator is converted with the same member converter and sent under opUser.
                JSONObject member = moduleDataModel.jsGroupMemberInfo(opUser);
                JSONObject res = new JSONObject();
                res.put("eventType","onGroupDismissed");
                res.put("groupId",groupID);
                res.put("opUser" , member);
                mGroupListenCallback.invokeAndKeepAlive(res);
            }

            /**
                * 群被回收的回调
                *
                * @param groupID 群ID
                * @param opUser  操作人信息
                */
            @Override
            public void onGroupRecycled(String groupID, V2TIMGroupMemberInfo opUser) {
                super.onGroupRecycled(groupID, opUser);
                if (null == mGroupListenCallback) return;
                // Same shape as onGroupDismissed, with only the eventType differing.
                JSONObject member = moduleDataModel.jsGroupMemberInfo(opUser);
                JSONObject res = new JSONObject();
                res.put("eventType","onGroupRecycled");
                res.put("groupId",groupID);
                res.put("opUser" , member);
                mGroupListenCallback.invokeAndKeepAlive(res);
            }

            /**
                * 群资料变更的回调
                *
                * @param groupID                  群ID
                * @param v2TIMGroupChangeInfoList 变更信息
                */
            @Override
            public void onGroupInfoChanged(String groupID, List<V2TIMGroupChangeInfo> v2TIMGroupChangeInfoList) {
                super.onGroupInfoChanged(groupID, v2TIMGroupChangeInfoList);
                if (null == mGroupListenCallback) return;
                // Group field changes become the infoList array through jsGroupChangeInfoList.
                JSONArray groupChangeInfos = moduleDataModel.jsGroupChangeInfoList(v2TIMGroupChangeInfoList);
                JSONObject res = new JSONObject();
                res.put("eventType","onGroupInfoChanged");
                res.put("groupId",groupID);
                res.put("infoList",groupChangeInfos);
                mGroupListenCallback.invokeAndKeepAlive(res);
            }

            /**
                * 有用户申请加入群的回调
                *
                * @param groupID    群ID
                * @param opUser     申请人信息
                * @param opReason   申请原因
                */
            @Override
            public void onReceiveJoinApplication(String groupID, V2TIMGroupMemberInfo opUser, String opReason) {
                super.onReceiveJoinApplication(groupID, opUser, opReason);
                if (null == mGroupListenCallback) return;
                // The applicant is sent under member, whereas the other operator-bearing events
                // use opUser. The reason is passed through as opReason.
                JSONObject jsOpUser = moduleDataModel.jsGroupMemberInfo(opUser);
                JSONObject res = new JSONObject();
                res.put("eventType","onReceiveJoinApplication");
                res.put("groupId",groupID);
                res.put("member",jsOpUser);
                res.put("opReason" ,opReason);
                mGroupListenCallback.invokeAndKeepAlive(res);
            }

            /**
                * 申请的加群请求被处理的回调
                *
                * @param groupID    群ID
                * @param opUser     处理人信息
                * @param isAgreeJoin 是否同意加入群
                * @param opReason   处理原因
                */
            @Override
            public void onApplicationProcessed(String groupID, V2TIMGroupMemberInfo opUser, boolean isAgreeJoin, String opReason) {
                super.onApplicationProcessed(groupID, opUser, isAgreeJoin, opReason);
                if (null == mGroupListenCallback) return;
                // The handler's info goes under opUser, and the decision goes as the boolean
                // isAgreeJoin together with opReason.
                JSONObject jsOpUser = moduleDataModel.jsGroupMemberInfo(opUser);
                JSONObject res = new JSONObject();
                res.put("eventType","onApplicationProcessed");
                res.put("opUser",jsOpUser);
                res.put("groupId",groupID);
                res.put("isAgreeJoin",isAgreeJoin);
                res.put("opReason",opReason);
                mGroupListenCallback.invokeAndKeepAlive(res);
            }

            /**
                * 被授予管理员身份的回调
                *
                * @param groupID      群ID
                * @param opUser       操作人信息
                * @param memberInfoList 成员信息
                */
            @Override
            public void onGrantAdministrator(String groupID, V2TIMGroupMemberInfo opUser, List<V2TIMGroupMemberInfo> memberInfoList) {
                super.onGrantAdministrator(groupID, opUser, memberInfoList);
                if (null == mGroupListenCallback) return;
                // Operator and members go under opUser and memberList, the same layout as
                // onMemberInvited.
                JSONObject jsUser = moduleDataModel.jsGroupMemberInfo(opUser);
                JSONArray jsMemberList = moduleDataModel.jsGroupMemberInfoList(memberInfoList);
                JSONObject res = new JSONObject();
                res.put("eventType","onGrantAdministrator");
                res.put("groupId",groupID);
                res.put("opUser",jsUser);
                res.put("memberList",jsMemberList);
                mGroupListenCallback.invokeAndKeepAlive(res);
            }

            /**
                * 撤销群管理员身份的回调
                *
                * @param groupID      群ID
                * @param opUser       操作人信息
                * @param memberInfoList 成员信息
                */
            @Override
            public void onRevokeAdministrator(String groupID, V2TIMGroupMemberInfo opUser, List<V2TIMGroupMemberInfo> memberInfoList) {
                super.onRevokeAdministrator(groupID, opUser, memberInfoList);
                if (null == mGroupListenCallback) return;
                // Same layout as onGrantAdministrator, with only the eventType differing.
                JSONObject jsOpUser = moduleDataModel.jsGroupMemberInfo(opUser);
                JSONArray jsMemberInfoList = moduleDataModel.jsGroupMemberInfoList(memberInfoList);
                JSONObject res = new JSONObject();
                res.put("eventType","onRevokeAdministrator");
                res.put("groupId",groupID);
                res.put("opUser" , jsOpUser);
                res.put("memberList" , jsMemberInfoList);
                mGroupListenCallback.invokeAndKeepAlive(res);
            }

            @Override
            public void onQuitFromGroup(String groupID) {
                // Carries only groupId, like onGroupCreated.
                super.onQuitFromGroup(groupID);
                if (null == mGroupListenCallback) return;

                JSONObject res = new JSONObject();
                res.put("eventType","onQuitFromGroup");
                res.put("groupId",groupID);
                mGroupListenCallback.invokeAndKeepAlive(res);
            }
        };

        // The listener is installed only after every handler is defined, and the initial status
        // reply is sent after installation.
        mTIMManager.setGroupListener(mGroupListener);
        JSONObject res = new JSONObject();
        res.put("status",true);
        mGroupListenCallback.invokeAndKeepAlive(res);
    }

    /**
     * Drops the callback reference, then passes null to setGroupListener on the manager from
     * V2TIMManager.getInstance(), the same getter init used for mTIMManager. Replies
     * {status:true}.
     */
    @JSMethod(uiThread = false)
    public void removeGroupListener(JSONObject data, JSCallback callback){
        if(!isAuth){
            this.callbackParam(callback,"您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (this.mGroupListenCallback != null){
            this.mGroupListenCallback = null;
        }
        V2TIMManager.getInstance().setGroupListener(null);
        mGroupListener = null;
        this.callbackSucc(callback);
    }

    /**
     * Creates a group from groupType and groupName, both of which are required. groupId is
     * optional and is passed as null when absent. The reply reports the groupId given to
     * onSuccess.
     */
    @JSMethod(uiThread = false)
    public void createGroup(JSONObject data, JSCallback callback){
        if(!isAuth){
            this.callbackParam(callback,"您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (!data.containsKey("groupType") || !data.containsKey("groupName")){
            this.callbackParam(callback,"groupType和groupName参数为必填");
            return;
        }
        String groupType = data.getString("groupType");
        String groupId = null;
        if (data.containsKey("groupId")) {
            groupId = data.getString("groupId");
        }
        String groupName = data.getString("groupName");
        mTIMManager.createGroup(groupType, groupId, groupName, new V2TIMValueCallback<String>() {
            @Override
            public void onSuccess(String groupId) {
                JSONObject res = new JSONObject();
                res.put("status",true);
                res.put("groupId",groupId);
                callback.invoke(res);
            }

            @Override
            public void onError(int code, String desc) {
                RYCallingModule.this.callbackFail(callback,code,desc);
            }
        });
    }

    /**
     * Creates a group with full settings plus an optional initial member list, then replies
     * {status:true,groupId} or {code,msg}. Only the groupInfo object itself is checked for
     * presence.
     */
    @JSMethod(uiThread = false)
    public void createGroupWithMemberList(JSONObject data, JSCallback callback){
        if(!isAuth){
            this.callbackParam(callback,"您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (!data.containsKey("groupInfo")){
            this.callbackParam(callback,"groupInfo参数为必填");
            return;
        }
        JSONObject _groupInfo = data.getJSONObject("groupInfo");
        // These three are read without key checks, so any that are absent reach the SDK as null.
        String groupId = _groupInfo.getString("groupId");
        String groupType = _groupInfo.getString("groupType");
        String groupName = _groupInfo.getString("groupName");
        V2TIMGroupInfo groupInfo = new V2TIMGroupInfo();
        groupInfo.setGroupID(groupId);
        groupInfo.setGroupType(groupType);
        groupInfo.setGroupName(groupName);
        // Optional fields are set only when their key is present, so absent ones keep the defaults
        // of a new V2TIMGroupInfo.
        if (_groupInfo.containsKey("notification")){
            groupInfo.setNotification(_groupInfo.getString("notification"));
        }
        if (_groupInfo.containsKey("introduction")){
            groupInfo.setIntroduction(_groupInfo.getString("introduction"));
        }
        if (_groupInfo.containsKey("faceUrl")){
            groupInfo.setFaceUrl(_groupInfo.getString("faceUrl"));
        }
        if (_groupInfo.containsKey("isAllMuted")){
            groupInfo.setAllMuted(_groupInfo.getBooleanValue("isAllMuted"));
        }
        if (_groupInfo.containsKey("groupAddOpt")) {
            // The JS join option is converted to the SDK value by hyGroupAddOpt before it is set.
            int groupAddOpt = _groupInfo.getIntValue("groupAddOpt");
            groupAddOpt = moduleDataModel.hyGroupAddOpt(groupAddOpt);
            groupInfo.setGroupAddOpt(groupAddOpt);
        }
        // memberList stays null when the key is absent, and an empty array gives an empty list.
        List<V2TIMCreateGroupMemberInfo> memberList = null;
        if (data.containsKey("memberList")){
            JSONArray _memberList = data.getJSONArray("memberList");
            memberList = new ArrayList<>();
            for (int i = 0; i < _memberList.size(); i++) {
                JSONObject _member = _memberList.getJSONObject(i);
                String userId = _member.getString("userId");
                // getIntValue gives 0 for a missing role, and that value is still passed through
                // hyGroupMemberRole like any other.
                int role = _member.getIntValue("role");
                role = moduleDataModel.hyGroupMemberRole(role);
                V2TIMCreateGroupMemberInfo memberInfo = new V2TIMCreateGroupMemberInfo();
                memberInfo.setUserID(userId);
                memberInfo.setRole(role);
                memberList.add(memberInfo);
            }
        }
        mTIMGroupManager.createGroup(groupInfo, memberList, new V2TIMValueCallback<String>() {
            @Override
            public void onSuccess(String groupId) {
                JSONObject res = new JSONObject();
                res.put("status",true);
                res.put("groupId",groupId);
                callback.invoke(res);
            }

            @Override
            public void onError(int code, String desc) {
                RYCallingModule.this.callbackFail(callback,code,desc);
            }
        });
    }

    @JSMethod(uiThread = false)
    public void joinGroup(JSONObject data, JSCallback callback){
        if(!isAuth){
            this.callbackParam(callback,"您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (!data.containsKey("groupId") || !data.containsKey("msg")){
            this.callbackParam(callback,"groupId和msg参数为必填");
            return;
        }
        String groupId = data.getString("groupId");
        String msg = data.getString("msg");
        // msg is sent as the join message. It must be present even when empty, or the call answers
        // code 110.
        mTIMManager.joinGroup(groupId, msg, new V2TIMCallback() {
            @Override
            public void onSuccess() {
                RYCallingModule.this.callbackSucc(callback);
            }

            @Override
            public void onError(int code, String desc) {
                RYCallingModule.this.callbackFail(callback,code,desc);
            }
        });
    }

    @JSMethod(uiThread = false)
    public void quitGroup(JSONObject data, JSCallback callback){
        if(!isAuth){
            this.callbackParam(callback,"您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if(!data.containsKey("groupId")){
            this.callbackParam(callback,"groupId参数值为必填");
            return;
        }
        String groupId = data.getString("groupId");
        // Leaves the group and replies {status:true} or the SDK's {code,msg}. A missing groupId
        // answers code 110.
        mTIMManager.quitGroup(groupId, new V2TIMCallback() {
            @Override
            public void onSuccess() {
                RYCallingModule.this.callbackSucc(callback);
            }

            @Override
            public void onError(int code, String desc) {
                RYCallingModule.this.callbackFail(callback,code,desc);
            }
        });
    }

    @JSMethod(uiThread = false)
    public void dismissGroup(JSONObject data, JSCallback callback){
        if(!isAuth){
            this.callbackParam(callback,"您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if(!data.containsKey("groupId")){
            this.callbackParam(callback,"groupId参数值为必填");
            return;
        }
        String groupId = data.getString("groupId");
        // Dismisses the group, answering with the same reply shapes as quitGroup.
        mTIMManager.dismissGroup(groupId, new V2TIMCallback() {
            @Override
            public void onSuccess() {
                RYCallingModule.this.callbackSucc(callback);
            }

            @Override
            public void onError(int code, String desc) {
                RYCallingModule.this.callbackFail(callback,code,desc);
            }
        });
    }

    /**
     * Fetches profiles for a list of user IDs. The list is copied from the JSONArray, and the SDK
     * result is converted with jsUserFullInfoList into infoList.
     */
    @JSMethod(uiThread = false)
    public void getUsersInfo(JSONObject data, JSCallback callback){
        if(!isAuth){
            this.callbackParam(callback,"您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if(!data.containsKey("userIdList")){
            this.callbackParam(callback,"userIdList参数为必填");
            return;
        }
        List<String> userIdList = new ArrayList<>();
        JSONArray _userIdList = data.getJSONArray("userIdList");
        // Elements are read with getString, so non-string IDs are converted to their string form.
        for (int i = 0; i < _userIdList.size(); i++) {
            String userId = _userIdList.getString(i);
            userIdList.add(userId);
        }
        mTIMManager.getUsersInfo(userIdList, new V2TIMValueCallback<List<V2TIMUserFullInfo>>() {
            @Override
            public void onSuccess(List<V2TIMUserFullInfo> v2TIMUserFullInfos) {
                JSONArray infoList = moduleDataModel.jsUserFullInfoList(v2TIMUserFullInfos);
                JSONObject res = new JSONObject();
                res.put("status",true);
                res.put("infoList",infoList);
                callback.invoke(res);
            }

            @Override
            public void onError(int code, String desc) {
                RYCallingModule.this.callbackFail(callback,code,desc);
            }
        });
    }

    @JSMethod(uiThread = false)
    public void setSelfInfo(JSONObject data, JSCallback callback){
        if(!isAuth){
            this.callbackParam(callback,"您未注册sdktoken平台应用, 请先开通");
            return;
        }
        // Only fields whose key is present are set. Data with none of these keys still sends an
        // empty info object to setSelfInfo.
        V2TIMUserFullInfo info = new V2TIMUserFullInfo();
        if (data.containsKey("selfSignature")){
            String selfSignature = data.getString("selfSignature");
            info.setSelfSignature(selfSignature);
        }
        if (data.containsKey("gender")){
            int gender = data.getIntValue("gender");
            // Gender and allowType go through hyGender and hyFriendAllowType, while birthday,
            // level and role are passed as given.
            gender = moduleDataModel.hyGender(gender);
            info.setGender(gender);
        }
        if (data.containsKey("allowType")){
            int allowType = data.getIntValue("allowType");
            allowType = moduleDataModel.hyFriendAllowType(allowType);
            info.setAllowType(allowType);
        }
        if (data.containsKey("nickName")){
            String nickName = data.getString("nickName");
            info.setNickname(nickName);
        }
        if (data.containsKey("faceUrl")){
            String faceUrl = data.getString("faceUrl");
            info.setFaceUrl(faceUrl);
        }
        if (data.containsKey("birthday")){
            long birthday = data.getLongValue("birthday");
            info.setBirthday(birthday);
        }
        if (data.containsKey("level")){
            int level = data.getIntValue("level");
            info.setLevel(level);
        }
        if (data.containsKey("role")){
            int role = data.getIntValue("role");
            info.setRole(role);
        }
        if (data.containsKey("customInfo")){
            JSONObject customInfo = data.getJSONObject("customInfo");
            // customInfo values are turned into the byte map the SDK expects by hyCustomInfo.
            Map<String, byte[]>customInfoBytes = moduleDataModel.hyCustomInfo(customInfo);
            info.setCustomInfo(customInfoBytes);
        }
        mTIMManager.setSelfInfo(info, new V2TIMCallback() {
            @Override
            public void onSuccess() {
                RYCallingModule.this.callbackSucc(callback);
            }

            @Override
            public void onError(int code, String desc) {
                RYCallingModule.this.callbackFail(callback,code,desc);
            }
        });
    }

    /**
     * Registers the device token for offline push under businessId; both keys are required.
     * businessId is read as a long, and the reply is {status:true} or {code,msg}.
     */
    @JSMethod(uiThread = false)
    public void setOfflinePushConfig(JSONObject data, JSCallback callback){
        if(!isAuth){
            this.callbackParam(callback,"您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (!data.containsKey("businessId") || !data.containsKey("deviceToken")){
            this.callbackParam(callback,"businessId和deviceToken为必填参数");
            return;
        }
        long businessId = data.getLongValue("businessId");
        String deviceToken = data.getString("deviceToken");
        V2TIMOfflinePushConfig config = new V2TIMOfflinePushConfig(businessId, deviceToken);
        mTIMOfflinePushManager.setOfflinePushConfig(config, new V2TIMCallback() {
            @Override
            public void onSuccess() {
                RYCallingModule.this.callbackSucc(callback);
            }

            @Override
            public void onError(int code, String desc) {
                RYCallingModule.this.callbackFail(callback,code,desc);
            }
        });
    }

    /**
     * Reports going to the background with an unread count, which is required and read as an int.
     * The reply comes from the SDK callback.
     */
    @JSMethod(uiThread = false)
    public void doBackground(JSONObject data, JSCallback callback){
        if(!isAuth){
            this.callbackParam(callback,"您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (!data.containsKey("unreadCount")){
            this.callbackParam(callback,"unreadCount参数为必填");
            return;
        }
        int unreadCount = data.getIntValue("unreadCount");
        mTIMOfflinePushManager.doBackground(unreadCount, new V2TIMCallback() {
            @Override
            public void onSuccess() {
                RYCallingModule.this.callbackSucc(callback);
            }

            @Override
            public void onError(int code, String desc) {
                RYCallingModule.this.callbackFail(callback,code,desc);
            }
        });
    }

    /**
     * Reports returning to the foreground; it takes no parameters beyond the auth check.
     */
    @JSMethod(uiThread = false)
    public void doForeground(JSONObject data, JSCallback callback){
        if(!isAuth){
            this.callbackParam(callback,"您未注册sdktoken平台应用, 请先开通");
            return;
        }
        mTIMOfflinePushManager.doForeground(new V2TIMCallback() {
            @Override
            public void onSuccess() {
                RYCallingModule.this.callbackSucc(callback);
            }

            @Override
            public void onError(int code, String desc) {
                RYCallingModule.this.callbackFail(callback,code,desc);
            }
        });
    }

    /**
     * On API 23 and above, collects the external storage permissions that are not yet granted. If
     * any are missing, it requests them from the context cast to Activity with request code 4096
     * and returns false; otherwise it returns true. For example, when both are denied, one request
     * for two permissions is made.
     */
    private Boolean checkPermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionList = new ArrayList<>();
            if (ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(),
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            // A request is made only when at least one permission is missing, so a fully granted
            // app shows no prompt.
            if (permissionList.size() != 0) {
                String[] permissions = permissionList.toArray(new String[0]);
                ActivityCompat.requestPermissions(((Activity)mWXSDKInstance.getContext()), permissions,
                        4096);
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the {code,msg} error reply and invokes the callback once.
     */
    private void callbackParam(JSCallback callback, int code, String msg){
        JSONObject res = new JSONObject();
        res.put("code",code);
        res.put("msg",msg);
        callback.invoke(res);
    }
    /**
     * Code 110 marks parameter and auth errors detected before any SDK call.
     */
    private void callbackParam(JSCallback callback, String msg){
        this.callbackParam(callback,110,msg);
    }

    /**
     * Builds the {status} reply; callers in this module pass true through the single-argument
     * overload.
     */
    private void callbackSucc(JSCallback callback, Boolean status){
        JSONObject res = new JSONObject();
        res.put("status",status);
        callback.invoke(res);
    }

    private void callbackSucc(JSCallback callback){
        this.callbackSucc(callback,true);
    }

    /**
     * Same {code,msg} shape as callbackParam, used here for SDK errors carrying the SDK's own
     * code.
     */
    private void callbackFail(JSCallback callback,int code, String msg){
        JSONObject res = new JSONObject();
        res.put("code",code);
        res.put("msg",msg);
        callback.invoke(res);
    }

    /**
     * Code 911 marks local failures that have no SDK code, such as an empty login user or missing
     * invitation keys.
     */
    private void callbackFail(JSCallback callback,String msg){
        this.callbackFail(callback,911,msg);
    }

}
