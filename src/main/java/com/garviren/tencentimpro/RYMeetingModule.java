/*
 * Exposes Tencent meeting login and IM user-profile calls to Weex JavaScript. Every call replies
 * as JSON through a JSCallback. init must run first: it asks for missing permissions and checks
 * that sdkAppId is present. It then runs a remote auth check through RYIMProUtils, and only if
 * that passes does it fetch the shared TRTCMeeting, V2TIMManager and data-model singletons. Each
 * other method first tests isAuth and replies with code 110 until init has passed. Successes carry
 * {status: true}. Failures carry {code, msg}: 110 for parameter and auth errors, 911 for local
 * lookups that find nothing, and the SDK's own code when an SDK callback fails.
 */
package com.garviren.tencentimpro;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garviren.tencentimpro.model.meeting.TRTCMeeting;
import com.garviren.tencentimpro.model.meeting.TRTCMeetingCallback;
import com.garviren.tencentimpro.model.meeting.TRTCMeetingDelegate;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMUserFullInfo;
import com.tencent.imsdk.v2.V2TIMValueCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// 腾讯会议
public class RYMeetingModule extends WXModule {
  /**
   * False until an init passes its auth check, so any other method called before init answers the
   * registration error.
   */
  private Boolean isAuth = false;

  /**
   * Shared IM manager set in init; getLoginUser, getLoginStatus, getUsersInfo and setSelfInfo go
   * through it.
   */
  private V2TIMManager mTIMManager;

  /**
   * Shared meeting instance set in init; login, logout, setSelfProfile and the event delegate all
   * go through it.
   */
  private TRTCMeeting mMeeting;
  /**
   * Callback kept by setMeetingListener; removeMeetingListener uses its null-ness to tell whether
   * a listener was ever registered.
   */
  private JSCallback mMeetingListenCallback;
  private RYMeetingListener mMeetingListener;
  private RYTrtcMeetingDataModel dataModel;
  /**
   * Converts between the integers and objects JavaScript sends and the SDK's enums and types, in
   * both directions.
   */
  private RYMeetingModuleDataModel moduleDataModel;
  
  // 初始化
  @JSMethod(uiThread = false)
  public void init(JSONObject data, JSCallback callback){
    // The boolean result is not read, so init goes on whether or not permissions are granted;
    // requestPermissions only shows the system prompt, which is answered asynchronously.
    checkPermission();

    // Without sdkAppId the reply is code 110 and isAuth keeps whatever value an earlier init left.
    if (!data.containsKey("sdkAppId")) {
      callbackParam(callback, "sdkAppId参数为必填");
      return;
    }

    int sdkAppId = data.getIntValue("sdkAppId");
    // The auth request body carries the app id, this app's package name and the fixed module tag
    // "impro".
    String packageName = mWXSDKInstance.getContext().getPackageName();
    JSONObject params = new JSONObject();
    params.put("sdkAppId", sdkAppId);
    params.put("packageName", packageName);
    params.put("module", "impro");

    // The check's result is stored directly, so a later init whose auth fails sets isAuth back to
    // false and locks every other method again.
    isAuth = RYIMProUtils.getInstance().checkAuth("/app/impro/auth", params);
    if (!isAuth) {
      callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
      return;
    }
    
    // Singletons are fetched only after auth passes, so methods reached past the isAuth guard can
    // use them.
    dataModel = RYTrtcMeetingDataModel.getInstance();
    moduleDataModel = RYMeetingModuleDataModel.getInstance();
    mMeeting = TRTCMeeting.sharedInstance(mWXSDKInstance.getContext());
    mTIMManager = V2TIMManager.getInstance();

    callbackSucc(callback);
  }
  
  // 会议事件监听
  @JSMethod(uiThread = false)
  public void setMeetingListener (JSONObject data, JSCallback callback){
    if (!isAuth) {
      callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
      return;
    }

    // One callback serves the whole event stream: every reply on it uses invokeAndKeepAlive, so
    // JavaScript gets the status reply first and each meeting event after it.
    mMeetingListenCallback = callback;

    // Each call builds a new listener and replaces the delegate on mMeeting, so only the most
    // recent callback receives events.
    mMeetingListener = new RYMeetingListener();
    mMeetingListener.setCallback(mMeetingListenCallback);
    
    TRTCMeetingDelegate listener = mMeetingListener.getListener();
    mMeeting.setDelegate(listener);

    JSONObject succData = new JSONObject();
    succData.put("status", true);
    mMeetingListenCallback.invokeAndKeepAlive(succData);
  }

  // 取消会议事件监听
  @JSMethod(uiThread = false)
  public void removeMeetingListener (JSONObject data, JSCallback callback){
    if (!isAuth) {
      callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
      return;
    }

    // With no listener ever registered there is nothing to remove, and the caller gets its reply
    // at once.
    if (mMeetingListenCallback == null) {
      callbackSucc(callback);
      return;
    }

    // Clearing the delegate detaches meeting events from the listener; the reply goes out through
    // the caller's own callback, not the event callback.
    mMeeting.setDelegate(null);
    mMeetingListener = null;

    callbackSucc(callback);
  }

  // 销毁实例
  @JSMethod(uiThread = false)
  public void destroy(JSONObject data, JSCallback callback){
    if (!isAuth) {
      callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
      return;
    }

    // Releases the meeting singleton; isAuth stays true.
    TRTCMeeting.destroySharedInstance();
    callbackSucc(callback);
  }

  // 登录
  @JSMethod(uiThread = false)
  public void login(JSONObject data, JSCallback callback){
    if (!isAuth) {
      callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
      return;
    }

    // If either key is missing, the reply is code 110 and no login is attempted.
    if (!data.containsKey("sdkAppId") || !data.containsKey("userId")) {
      callbackParam(callback, "sdkAppId和userId参数为必填");
      return;
    }

    int sdkAppId = data.getIntValue("sdkAppId");
    String userId = data.getString("userId");
    String userSig;
    // When the caller supplies no userSig, the module fetches one for userId from the server
    // through RYIMProUtils.
    if (data.containsKey("userSig")) {
      userSig = data.getString("userSig");
    } else {
      if (!isAuth) {
        callbackParam(callback, "userSig参数为必填");
        return;
      }
  
      userSig = RYIMProUtils.getInstance().getUserSig("/app/impro/getusersig", userId);
    }

    // The reply is sent from the SDK callback: code 0 gives {status: true}, and any other code is
    // passed on with the SDK's message.
    mMeeting.login(sdkAppId, userId, userSig, new TRTCMeetingCallback.ActionCallback() {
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

  // 登出
  @JSMethod(uiThread = false)
  public void logout(JSONObject data, JSCallback callback){
    if (!isAuth) {
      callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
      return;
    }
    
    mMeeting.logout(new TRTCMeetingCallback.ActionCallback() {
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

  // 设置登录用户信息
  @JSMethod(uiThread = false)
  public void setSelfProfile(JSONObject data, JSCallback callback){
    if (!isAuth) {
      callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
      return;
    }
    
    // At least one of the two keys must be present; the absent one is passed to setSelfProfile as
    // null.
    if (!data.containsKey("userName") && !data.containsKey("avatarUrl")) {
      callbackParam(callback, "userName和avatarUrl参数其中一个为必填");
      return;
    }

    String userName = null;
    String avatarUrl = null;
    if (data.containsKey("userName")) {
      userName = data.getString("userName");
    }

    if (data.containsKey("avatarUrl")) {
      avatarUrl = data.getString("avatarUrl");
    }

    mMeeting.setSelfProfile(userName, avatarUrl, new TRTCMeetingCallback.ActionCallback() {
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
  
  // 获取当前登录用户
  @JSMethod(uiThread = false)
  public void getLoginUser(JSONObject data, JSCallback callback){
    if (!isAuth) {
      callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
      return;
    }

    // An empty id means no user is logged in, and the reply is code 911.
    String userId = mTIMManager.getLoginUser();

    if (userId.length() != 0) {
      JSONObject succData = new JSONObject();
      succData.put("status", true);
      succData.put("userId", userId);
      callback.invoke(succData);
    } else {
      callbackFail(callback, "获取登录用户失败");
    }
  }

  // 获取当前登录状态
  @JSMethod(uiThread = false)
  public void getLoginStatus(JSONObject data, JSCallback callback){
    if (!isAuth) {
      callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
      return;
    }

    int status = mTIMManager.getLoginStatus();
    // The SDK status is mapped to the value JavaScript uses; a negative result from jsLoginStatus
    // is treated as failure and answered with code 911.
    int loginStatus = moduleDataModel.jsLoginStatus(status);
    
    if (loginStatus > -1) {
      JSONObject succData = new JSONObject();
      succData.put("status", true);
      succData.put("loginStatus", loginStatus);
      callback.invoke(succData);
    } else {
      callbackFail(callback, "获取登录状态失败");
    }
  }

  // 批量获取用户资料信息
  @JSMethod(uiThread = false)
  public void getUsersInfo(JSONObject data, JSCallback callback){
    if (!isAuth) {
      callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
      return;
    }
    
    if (!data.containsKey("userIdList")) {
      callbackParam(callback, "userIdList参数为必填");
      return;
    }

    // Copies the JSON array into the List<String> the SDK expects, reading each entry with
    // getString.
    List<String> userIdList = new ArrayList<String>();
    JSONArray jsArr = data.getJSONArray("userIdList");
    for (int i = 0; i < jsArr.size(); i++) {
      String userId = jsArr.getString(i);
      userIdList.add(userId);
    }
    
    mTIMManager.getUsersInfo(userIdList, new V2TIMValueCallback<List<V2TIMUserFullInfo>>(){
      @Override
      public void onSuccess(List<V2TIMUserFullInfo> v2TIMUserFullInfoList) {
        // The SDK's profile list is converted to a JSON array before the reply.
        JSONArray infoList = moduleDataModel.jsUserFullInfoList(v2TIMUserFullInfoList);

        JSONObject succData = new JSONObject();
        succData.put("status", true);
        succData.put("infoList", infoList);
        callback.invoke(succData);
      }

      @Override
      public void onError(int code, String desc) {
        callbackFail(callback, code, desc);
      }
    });
  }

  // 设置登录用户资料
  @JSMethod(uiThread = false)
  public void setSelfInfo(JSONObject data, JSCallback callback){
    if (!isAuth) {
      callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
      return;
    }
    
    // Only keys present in data are set on info; absent keys leave that field as a new
    // V2TIMUserFullInfo has it.
    V2TIMUserFullInfo info = new V2TIMUserFullInfo();

    if (data.containsKey("selfSignature")) {
      String selfSignature = data.getString("selfSignature");
      info.setSelfSignature(selfSignature);
    }

    if (data.containsKey("gender")) {
      int gender = data.getIntValue("gender");
      // Gender and allowType arrive as JavaScript integers and are converted by moduleDataModel
      // before being set.
      info.setGender(moduleDataModel.hyGender(gender));
    }

    if (data.containsKey("allowType")) {
      int allowType = data.getIntValue("allowType");
      info.setAllowType(moduleDataModel.hyFriendAllowType(allowType));
    }

    if (data.containsKey("nickName")) {
      String nickName = data.getString("nickName");
      info.setNickname(nickName);
    }

    if (data.containsKey("faceUrl")) {
      String faceUrl = data.getString("faceUrl");
      info.setFaceUrl(faceUrl);
    }

    if (data.containsKey("birthday")) {
      long birthday = data.getLongValue("birthday");
      info.setBirthday(birthday);
    }
    
    if (data.containsKey("level")) {
      int level = data.getIntValue("level");
      info.setLevel(level);
    }

    if (data.containsKey("role")) {
      int role = data.getIntValue("role");
      info.setRole(role);
    }

    if (data.containsKey("customInfo")) {
      // The customInfo JSON object is turned into a map of byte arrays, which is the form
      // setCustomInfo takes.
      JSONObject customJs = data.getJSONObject("customInfo");
      HashMap<String, byte[]> customInfo = moduleDataModel.hyCustomInfo(customJs);
      info.setCustomInfo(customInfo);
    }
    
    mTIMManager.setSelfInfo(info, new V2TIMCallback(){
      @Override
      public void onSuccess() {
        callbackSucc(callback);
      }

      @Override
      public void onError(int code, String desc) {
        callbackFail(callback, code, desc);
      }
    });
  }


  // 检测权限
  private Boolean checkPermission() {
    // Runtime permissions exist only from Android 6.0 (API 23); on older versions the method
    // returns true without asking.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      List<String> permissions = new ArrayList<>();
      
      if (ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      }

      if (ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        permissions.add(Manifest.permission.CAMERA);
      }
      
      if (ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        permissions.add(Manifest.permission.RECORD_AUDIO);
      }
      
      if (ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
      }
      
      // Every missing permission is requested in a single prompt with request code 4096, and the
      // method returns false. When nothing is missing it returns true. The context is cast to
      // Activity for the request.
      if (permissions.size() != 0) {
        ActivityCompat.requestPermissions( (Activity) mWXSDKInstance.getContext(), 
                                            permissions.toArray(new String[0]), 
                                            4096);
        return false;
      }
    }
    
    return true;
  }

  /**
   * Parameter and auth errors reply {code, msg}, with no status field.
   */
  private void callbackParam(JSCallback callback, int code, String msg) {
    JSONObject failData = new JSONObject();
    failData.put("code", code);
    failData.put("msg", msg);
    callback.invoke(failData);
  }

  private void callbackParam(JSCallback callback, String msg) {
    // 110 is the code for every missing-parameter and not-authorised reply.
    callbackParam(callback, 110, msg);
  }

  /**
   * Success replies carry only {status}.
   */
  private void callbackSucc(JSCallback callback, Boolean status) {
    JSONObject succData = new JSONObject();
    succData.put("status", status);
    callback.invoke(succData);
  }

  private void callbackSucc(JSCallback callback) {
    callbackSucc(callback, true);
  }

  /**
   * Same {code, msg} shape as callbackParam, used for SDK failures and local lookup failures.
   */
  private void callbackFail(JSCallback callback, int code, String msg) {
    JSONObject failData = new JSONObject();
    failData.put("code", code);
    failData.put("msg", msg);
    callback.invoke(failData);
  }

  private void callbackFail(JSCallback callback, String msg) {
    // 911 marks failures found locally, not reported by the SDK.
    callbackFail(callback, 911, msg);
  }
}
