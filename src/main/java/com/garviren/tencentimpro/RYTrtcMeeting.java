/*
 * Bridges a Weex page to a video meeting: JS calls arrive with a fastjson options object, required
 * keys are checked, and the work is forwarded to the shared TRTCMeeting instance or its beauty
 * manager. init must run first, because it assigns the meeting instance, the data model, the
 * per-user view map, the beauty manager and the isAuth flag that most other methods read. Video
 * views are laid out as TXCloudVideoView children of one RelativeLayout, sized from dp rectangles,
 * and tracked per userId or as the single local view so later update and stop calls find them
 * again. Every JS callback gets one of three shapes: {status:true}, {code:110,msg} for bad
 * parameters, or {code,msg} for failures.
 */
package com.garviren.tencentimpro;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garviren.tencentimpro.model.meeting.TRTCMeeting;
import com.garviren.tencentimpro.model.meeting.TRTCMeetingCallback;
import com.garviren.tencentimpro.model.meeting.TRTCMeetingDef;
import com.garviren.tencentimpro.model.meeting.TRTCMeetingDelegate;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;
import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloudDef;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Weex component whose host view is built in initComponentHostView; the constructor only hands
 * the Weex instance, parent and component data to WXComponent.
 */
public class RYTrtcMeeting extends WXComponent {
  /**
   * Set only by init: false unless the server check in init ran and returned true; it gates
   * updateRemoteView, updateLocalView, screen capture, every beauty call, and login without a
   * userSig.
   */
  private Boolean isAuth;
  private RYMeetingListener mMeetingListener;
  private TRTCMeeting mMeeting;
  /**
   * Shared singleton used to turn JS integer codes into SDK values (fill mode, rotation,
   * resolution, mirror, audio quality, stream type, beauty style) and SDK user lists into JSON.
   */
  private RYTrtcMeetingDataModel dataModel;
  /**
   * The JS callback from setMeetingListener, kept so it can be invoked more than once.
   */
  private JSCallback mMeetingListenCallback;

  /**
   * Maps userId to the remote view created by startRemoteView; updateRemoteView reads it and
   * stopRemoteView removes the entry.
   */
  private Map<String, TXCloudVideoView> mRemoteViewList;
  /**
   * Base directory from init; startFileDumping prefixes it to the relative recording path.
   */
  private String docPath;
  /**
   * Taken from mMeeting in init; the beauty and filter methods call it directly instead of going
   * through mMeeting.
   */
  private TXBeautyManager mBeautyManager;

  // UI
  private View mMainViewLayout;
  /**
   * The RelativeLayout inside the inflated layout that holds every local and remote video view.
   */
  private RelativeLayout mContainer;
  private TXCloudVideoView mFloatingView;
  /**
   * The camera preview view; replaced on each startCameraPreview and checked for null by
   * updateLocalView.
   */
  private TXCloudVideoView mLocalView;

  /**
   * Weex asks for the host view here; the inflated meeting layout is returned and its container is
   * kept so the video methods can add children later.
   */
  @Override
  protected View initComponentHostView(Context context) {
    mMainViewLayout =  View.inflate(this.getContext(), R.layout.meeting, null);
    mContainer = mMainViewLayout.findViewById(R.id.container);
    return mMainViewLayout;
  }

  public RYTrtcMeeting(WXSDKInstance instance, WXVContainer parent,
                       BasicComponentData basicComponentData) {
    super(instance, parent, basicComponentData);
  }

  // 业务接口
  @JSMethod(uiThread = false)
  public void init(final JSONObject options, final JSCallback callback) {
    // The permission request is asynchronous, so init goes on at once and does not wait for the
    // user's answer.
    checkPermission();

    // Reset on every init, so only a call with isServerAuth true and an sdkAppId can turn the
    // gated features on.
    isAuth = false;
    if (options.getBooleanValue("isServerAuth") && options.containsKey("sdkAppId")) {
      String pkg = this.getContext().getPackageName();
      int sdkAppId = options.getIntValue("sdkAppId");
      JSONObject param = new JSONObject();
      param.put("sdkAppId", sdkAppId);
      param.put("packageName", pkg);
      param.put("module", "impro");

      // checkAuth receives the sdkAppId, this app's package name and a module name, and its
      // boolean result becomes isAuth.
      isAuth = RYIMProUtils.getInstance().checkAuth("/app/impro/auth", param);
    }

    dataModel = RYTrtcMeetingDataModel.getInstance();
    mRemoteViewList = new HashMap<String, TXCloudVideoView>();

    // The shared instance survives between inits until destroy calls destroySharedInstance.
    mMeeting = TRTCMeeting.sharedInstance(getContext());
    mBeautyManager = mMeeting.getBeautyManager();

    // dataModel, the view map and mMeeting are already assigned before this check, so they are set
    // even when docPath is missing and the answer is the parameter error.
    if (options.containsKey("docPath")) {
      docPath = options.getString("docPath");
      File dir = new File(docPath);
      if (!dir.exists()) {
        // mkdirs also creates any missing parent folders of docPath.
        dir.mkdirs();
      }

      callbackSucc(callback);
    } else {
      callbackParam(callback, "docPath参数为必填, 并且值为plus.io.convertLocalFileSystemURL('_doc')");
    }
  }

  @JSMethod(uiThread = false)
  public void setMeetingListener(final JSONObject options, final JSCallback callback) {
    // The new listener gets the same callback, and its delegate replaces any delegate already set
    // on mMeeting.
    mMeetingListenCallback = callback;
    mMeetingListener = new RYMeetingListener();
    mMeetingListener.setCallback(mMeetingListenCallback);

    TRTCMeetingDelegate delegate = mMeetingListener.getListener();
    mMeeting.setDelegate(delegate);

    JSONObject res = new JSONObject();
    res.put("status", true);
    // invokeAndKeepAlive answers {status:true} without releasing the JS callback, so it can still
    // be invoked after this first answer.
    mMeetingListenCallback.invokeAndKeepAlive(res);
  }

  @JSMethod(uiThread = false)
  public void removeMeetingListener(final JSONObject options, final JSCallback callback) {
    // When setMeetingListener was never called this returns without invoking the callback at all.
    if (mMeetingListenCallback == null) {
      return;
    }

    // Clearing the delegate stops mMeeting from calling the listener that was set.
    mMeeting.setDelegate(null);
    mMeetingListener = null;

    callbackSucc(callback);
  }

  /**
   * Runs on the UI thread because it changes the activity window; the Weex context is cast to
   * Activity, so it must be one.
   */
  @JSMethod(uiThread = true)
  public void destroy(final JSONObject options, final JSCallback callback) {
    Activity activity = (Activity) this.getContext();
    // Undoes the keep-screen-on flag that startRemoteView, startCameraPreview and
    // startScreenCapture add.
    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // After this, mMeeting still points at the destroyed instance until init runs again and
    // fetches a new one.
    TRTCMeeting.destroySharedInstance();
    callbackSucc(callback);
  }

  @JSMethod(uiThread = false)
  public void login(final JSONObject options, final JSCallback callback) {
    // sdkAppId and userId are both required; any other key is optional.
    if (!options.containsKey("sdkAppId") || !options.containsKey("userId")) {
      callbackParam(callback, "sdkAppId和userId参数为必填");
      return;
    }

    int sdkAppId = options.getIntValue("sdkAppId");
    String userId = options.getString("userId");
    String userSig = null;
    if (options.containsKey("userSig")) {
      userSig = options.getString("userSig");
    } else {
      // Without a userSig the signature can only be fetched from the server, which needs isAuth
      // from init.
      if (!isAuth) {
        callbackParam(callback, "userSig参数为必填");
        return;
      }

      String authPath = "/app/impro/getusersig";
      if (options.containsKey("authPath")) {
        authPath = options.getString("authPath");
      }
      // The server path defaults to /app/impro/getusersig and is replaced by authPath when given.
      userSig = RYIMProUtils.getInstance().getUserSig(authPath, userId);
    }

    // Login result arrives later through ActionCallback; code 0 answers {status:true}, any other
    // code is passed to JS with the SDK message.
    mMeeting.login(sdkAppId, userId, userSig, new TRTCMeetingCallback.ActionCallback() {
      @Override
      public void onCallback(int code, String msg) {
        if (code == 0) {
          callbackSucc(callback);
        } else {
          callbackFail(callback, code, msg);
        }
      }
    });
  }

  @JSMethod(uiThread = false)
  public void logout(final JSONObject options, final JSCallback callback) {
    mMeeting.logout(new TRTCMeetingCallback.ActionCallback() {
      @Override
      public void onCallback(int code, String msg) {
        if (code == 0) {
          callbackSucc(callback);
        } else {
          callbackFail(callback, code, msg);
        }
      }
    });
  }

  @JSMethod(uiThread = false)
  public void setSelfProfile(final JSONObject options, final JSCallback callback) {
    // At least one of the two keys is needed; the one left out is passed to the SDK as null.
    if (!options.containsKey("userName") && !options.containsKey("avatarUrl")) {
      callbackParam(callback, "userName和avatarUrl参数其中一个为必填");
      return;
    }

    String userName = null;
    if (options.containsKey("userName")) {
      userName = options.getString("userName");
    }
    String avatarUrl = null;
    if (options.containsKey("avatarUrl")) {
      avatarUrl = options.getString("avatarUrl");
    }

    mMeeting.setSelfProfile(userName, avatarUrl, new TRTCMeetingCallback.ActionCallback() {
      @Override
      public void onCallback(int code, String msg) {
        if (code == 0) {
          callbackSucc(callback);
        } else {
          callbackFail(callback, code, msg);
        }
      }
    });
  }

  @JSMethod(uiThread = false)
  public void createMeeting(final JSONObject options, final JSCallback callback) {
    // roomId is read with getIntValue, so a non-numeric value that fastjson cannot convert throws
    // instead of answering.
    if (!options.containsKey("roomId")) {
      callbackParam(callback, "roomId参数为必填");
      return;
    }

    int roomId = options.getIntValue("roomId");
    mMeeting.createMeeting(roomId, new TRTCMeetingCallback.ActionCallback() {
      @Override
      public void onCallback(int code, String msg) {
        if (code == 0) {
          callbackSucc(callback);
        } else {
          callbackFail(callback, code, msg);
        }
      }
    });
  }

  @JSMethod(uiThread = false)
  public void destroyMeeting(final JSONObject options, final JSCallback callback) {
    if (!options.containsKey("roomId")) {
      callbackParam(callback, "roomId参数为必填");
      return;
    }

    int roomId = options.getIntValue("roomId");
    // Same success and failure mapping as createMeeting, on the room given by roomId.
    mMeeting.destroyMeeting(roomId, new TRTCMeetingCallback.ActionCallback() {
      @Override
      public void onCallback(int code, String msg) {
        if (code == 0) {
          callbackSucc(callback);
        } else {
          callbackFail(callback, code, msg);
        }
      }
    });
  }

  @JSMethod(uiThread = false)
  public void enterMeeting(final JSONObject options, final JSCallback callback) {
    if (!options.containsKey("roomId")) {
      callbackParam(callback, "roomId参数为必填");
      return;
    }

    int roomId = options.getIntValue("roomId");
    // Joins roomId; the JS answer waits for the SDK callback rather than for this call.
    mMeeting.enterMeeting(roomId, new TRTCMeetingCallback.ActionCallback() {
      @Override
      public void onCallback(int code, String msg) {
        if (code == 0) {
          callbackSucc(callback);
        } else {
          callbackFail(callback, code, msg);
        }
      }
    });
  }

  @JSMethod(uiThread = false)
  public void leaveMeeting(final JSONObject options, final JSCallback callback) {
    // Takes no options; leaves whatever meeting mMeeting is in.
    mMeeting.leaveMeeting(new TRTCMeetingCallback.ActionCallback() {
      @Override
      public void onCallback(int code, String msg) {
        if (code == 0) {
          callbackSucc(callback);
        } else {
          callbackFail(callback, code, msg);
        }
      }
    });
  }

  @JSMethod(uiThread = false)
  public void getUserInfoList(final JSONObject options, final JSCallback callback) {
    mMeeting.getUserInfoList(new TRTCMeetingCallback.UserListCallback() {
      @Override
      public void onCallback(int code, String msg, List<TRTCMeetingDef.UserInfo> list) {
        if (code == 0) {
          // dataModel turns the SDK list into a JSON array, answered as {status:true,
          // userInfoList}.
          JSONArray userInfoList = dataModel.jsUserInfoList(list);

          JSONObject res = new JSONObject();
          res.put("status", true);
          res.put("userInfoList", userInfoList);

          callback.invoke(res);
        } else {
          callbackFail(callback, code, msg);
        }
      }
    });
  }

  @JSMethod(uiThread = false)
  public void getUserInfo(final JSONObject options, final JSCallback callback) {
    if (!options.containsKey("userId")) {
      callbackParam(callback, "userId参数为必填");
      return;
    }

    String userId = options.getString("userId");
    // Queries one userId but answers with the same list shape as getUserInfoList.
    mMeeting.getUserInfo(userId, new TRTCMeetingCallback.UserListCallback() {
      @Override
      public void onCallback(int code, String msg, List<TRTCMeetingDef.UserInfo> list) {
        if (code == 0) {
          JSONArray userInfoList = dataModel.jsUserInfoList(list);

          JSONObject res = new JSONObject();
          res.put("status", true);
          res.put("userInfoList", userInfoList);

          callback.invoke(res);
        } else {
          callbackFail(callback, code, msg);
        }
      }
    });
  }

  /**
   * Runs on the UI thread because it creates and adds Android views.
   */
  @JSMethod(uiThread = true)
  public void startRemoteView(final JSONObject options, final JSCallback callback) {
    if (!options.containsKey("userId") || !options.containsKey("rect")) {
      callbackParam(callback, "userId和rect参数为必填");
      return;
    }

    String userId = options.getString("userId");
    JSONObject rect = options.getJSONObject("rect");

    // Values in rect are scaled by dipToPix before use, and x and y become the top and left
    // margins inside the RelativeLayout.
    int x = dipToPix(rect.getIntValue("x"));
    int y = dipToPix(rect.getIntValue("y"));
    int w = dipToPix(rect.getIntValue("w"));
    int h = dipToPix(rect.getIntValue("h"));


    // Example on a 480 dpi screen: rect {x:10,y:20,w:100,h:150} gives a 300x450 pixel view with
    // left margin 30 and top margin 60.
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
    layoutParams.setMargins(x, y, 0, 0);

    TXCloudVideoView txVideoView = new TXCloudVideoView(getContext());
    // The view is keyed by userId. A second start for the same user replaces the map entry and
    // takes the earlier view out of the container.
    mContainer.removeView(mRemoteViewList.put(userId, txVideoView));
    mContainer.addView(txVideoView, layoutParams);

    Activity activity = (Activity) this.getContext();
    // Keeps the screen on while remote video is shown; destroy clears it.
    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // The view is added to the layout before the SDK is told to render into it.
    mMeeting.startRemoteView(userId, txVideoView, new TRTCMeetingCallback.ActionCallback() {
      @Override
      public void onCallback(int code, String msg) {
        if (code == 0) {
          callbackSucc(callback);
        } else {
          callbackFail(callback, code, msg);
        }
      }
    });
  }

  @JSMethod(uiThread = true)
  public void updateRemoteView(final JSONObject options, final JSCallback callback) {
    // Checked before the options, so without isAuth even a missing userId answers the same
    // authorization parameter error.
    if (!isAuth) {
      callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
      return;
    }

    if (!options.containsKey("userId")) {
      callbackParam(callback, "userId参数为必填");
      return;
    }

    String userId = options.getString("userId");
    // Looks up the view that startRemoteView stored for this userId; without one it answers a
    // failure.
    TXCloudVideoView videoView = mRemoteViewList.get(userId);
    if (videoView == null) {
      callbackFail(callback, "该用户的远程画面未开启");
      return;
    }

    // rect is optional; when given, a new LayoutParams replaces the old size and margins as a
    // whole.
    if (options.containsKey("rect")) {
      JSONObject rect = options.getJSONObject("rect");
      int x = dipToPix(rect.getIntValue("x"));
      int y = dipToPix(rect.getIntValue("y"));
      int w = dipToPix(rect.getIntValue("w"));
      int h = dipToPix(rect.getIntValue("h"));

      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
      layoutParams.setMargins(x, y, 0, 0);
      videoView.setLayoutParams(layoutParams);
    }

    // bringToFront moves the view to the top of the container's child order; requestLayout and
    // invalidate make the container lay out and redraw with that order.
    boolean isFront = false;
    if (options.containsKey("isFront")) {
      isFront = options.getBooleanValue("isFront");
    }

    if (isFront) {
      videoView.bringToFront();
      mContainer.requestLayout();
      mContainer.invalidate();
    }

    // The SDK is not called here; only the view's position and stacking change.
    callbackSucc(callback);
  }

  @JSMethod(uiThread = true)
  public void stopRemoteView(final JSONObject options, final JSCallback callback) {
    if (!options.containsKey("userId")) {
      callbackParam(callback, "userId参数为必填");
      return;
    }

    String userId = options.getString("userId");
    TXCloudVideoView videoView = mRemoteViewList.get(userId);
    // The view is removed from the layout and the map before the SDK is told to stop the stream.
    mContainer.removeView(videoView);
    mRemoteViewList.remove(userId);

    mMeeting.stopRemoteView(userId, new TRTCMeetingCallback.ActionCallback() {
      @Override
      public void onCallback(int code, String msg) {
        if (code == 0) {
          callbackSucc(callback);
        } else {
          callbackFail(callback, code, msg);
        }
      }
    });
  }

  @JSMethod(uiThread = false)
  public void setRemoteViewFillMode(final JSONObject options, final JSCallback callback) {
    if (!options.containsKey("userId") || !options.containsKey("mode")) {
      callbackParam(callback, "userId和mode参数为必填");
      return;
    }

    String userId = options.getString("userId");
    int mode = options.getIntValue("mode");
    // The JS mode code is converted by dataModel before it reaches the SDK.
    mode = dataModel.hyVideoFillMode(mode);

    mMeeting.setRemoteViewFillMode(userId, mode);
    callbackSucc(callback);
  }

  @JSMethod(uiThread = false)
  public void setRemoteViewRotation(final JSONObject options, final JSCallback callback) {
    if (!options.containsKey("userId") || !options.containsKey("rotation")) {
      callbackParam(callback, "userId和rotation参数为必填");
      return;
    }

    String userId = options.getString("userId");
    int rotation = options.getIntValue("rotation");
    // The JS rotation code is converted by dataModel to the SDK value.
    rotation = dataModel.hyVideoRotation(rotation);

    mMeeting.setRemoteViewRotation(userId, rotation);
    callbackSucc(callback);
  }

  @JSMethod(uiThread = false)
  public void muteRemoteAudio(final JSONObject options, final JSCallback callback) {
    if (!options.containsKey("userId")) {
      callbackParam(callback, "userId参数为必填");
      return;
    }

    String userId = options.getString("userId");
    // isMute defaults to false, so a call without it unmutes that user's audio.
    Boolean isMute = false;
    if (options.containsKey("isMute")) {
      isMute = options.getBooleanValue("isMute");
    }

    mMeeting.muteRemoteAudio(userId, isMute);
    callbackSucc(callback);
  }

  @JSMethod(uiThread = false)
  public void muteRemoteVideoStream(final JSONObject options, final JSCallback callback) {
    if (!options.containsKey("userId")) {
      callbackParam(callback, "userId参数为必填");
      return;
    }

    String userId = options.getString("userId");
    // isMute defaults to false, so leaving it out turns that user's video stream back on.
    Boolean isMute = false;
    if (options.containsKey("isMute")) {
      isMute = options.getBooleanValue("isMute");
    }

    mMeeting.muteRemoteVideoStream(userId, isMute);
    callbackSucc(callback);
  }

  @JSMethod(uiThread = true)
  public void startCameraPreview(final JSONObject options, final JSCallback callback) {
    if (!options.containsKey("rect")) {
      callbackParam(callback, "rect参数为必填");
      return;
    }

    // isFront picks the camera for the preview and defaults to false when absent.
    Boolean isFront = false;
    if (options.containsKey("isFront")) {
      isFront = options.getBooleanValue("isFront");
    }

    JSONObject rect = options.getJSONObject("rect");
    int x = dipToPix(rect.getIntValue("x"));
    int y = dipToPix(rect.getIntValue("y"));
    int w = dipToPix(rect.getIntValue("w"));
    int h = dipToPix(rect.getIntValue("h"));


    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
    layoutParams.setMargins(x, y, 0, 0);

    // A new local view is created on every call and assigned to mLocalView, after the earlier one
    // is taken out of the container, so stopCameraPreview removes the only one shown.
    mContainer.removeView(mLocalView);
    mLocalView = new TXCloudVideoView(getContext());
    mContainer.addView(mLocalView, layoutParams);

    Activity activity = (Activity) this.getContext();
    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // The SDK renders the camera into the view just added; success is answered without waiting for
    // any SDK result.
    mMeeting.startCameraPreview(isFront, mLocalView);
    callbackSucc(callback);
  }

  @JSMethod(uiThread = true)
  public void updateLocalView(final JSONObject options, final JSCallback callback) {
    // Needs isAuth, and a local view made earlier by startCameraPreview.
    if (!isAuth) {
      callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
      return;
    }
    if (mLocalView == null) {
      callbackFail(callback, "本地画面未开启");
      return;
    }

    if (options.containsKey("rect")) {
      JSONObject rect = options.getJSONObject("rect");
      int x = dipToPix(rect.getIntValue("x"));
      int y = dipToPix(rect.getIntValue("y"));
      int w = dipToPix(rect.getIntValue("w"));
      int h = dipToPix(rect.getIntValue("h"));

      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
      layoutParams.setMargins(x, y, 0, 0);
      // Only the layout changes; the SDK keeps rendering into the same view.
      mLocalView.setLayoutParams(layoutParams);
    }

    boolean isFront = false;
    if (options.containsKey("isFront")) {
      isFront = options.getBooleanValue("isFront");
    }

    if (isFront) {
      mLocalView.bringToFront();
      mContainer.requestLayout();
      mContainer.invalidate();
    }

    callbackSucc(callback);
  }

  @JSMethod(uiThread = true)
  public void stopCameraPreview(final JSONObject options, final JSCallback callback) {
    // mLocalView keeps its reference after removal, so updateLocalView still finds it.
    mContainer.removeView(mLocalView);
    mMeeting.stopCameraPreview();
    callbackSucc(callback);
  }

  @JSMethod(uiThread = false)
  public void switchCamera(final JSONObject options, final JSCallback callback) {
    // isFront defaults to false when absent and is passed straight to the SDK.
    Boolean isFront = false;
    if (options.containsKey("isFront")) {
      isFront = options.getBooleanValue("isFront");
    }

    mMeeting.switchCamera(isFront);
    callbackSucc(callback);
  }

  @JSMethod(uiThread = false)
  public void setVideoResolution(final JSONObject options, final JSCallback callback) {
    if (!options.containsKey("resolution")) {
      callbackParam(callback, "resolution参数为必填");
      return;
    }

    int resolution = options.getIntValue("resolution");
    // The JS resolution code goes through dataModel before the SDK sees it.
    resolution = dataModel.hyVideoResolution(resolution);
    mMeeting.setVideoResolution(resolution);
    callbackSucc(callback);
  }

  @JSMethod(uiThread = false)
  public void setVideoFps(final JSONObject options, final JSCallback callback) {
    if (!options.containsKey("fps")) {
      callbackParam(callback, "fps参数为必填");
      return;
    }

    int fps = options.getIntValue("fps");
    // fps is passed unchanged; no range is checked here.
    mMeeting.setVideoFps(fps);
    callbackSucc(callback);
  }

  @JSMethod(uiThread = false)
  public void setVideoBitrate(final JSONObject options, final JSCallback callback) {
    if (!options.containsKey("bitrate")) {
      callbackParam(callback, "bitrate参数为必填");
      return;
    }

    int bitrate = options.getIntValue("bitrate");
    // bitrate is passed to the SDK as given, with no conversion.
    mMeeting.setVideoBitrate(bitrate);
    callbackSucc(callback);
  }

  @JSMethod(uiThread = false)
  public void setLocalViewMirror(final JSONObject options, final JSCallback callback) {
    if (!options.containsKey("type")) {
      callbackParam(callback, "type参数为必填");
      return;
    }

    int type = options.getIntValue("type");
    // The mirror type code is converted by dataModel.
    type = dataModel.hyVideoMirrorType(type);

    mMeeting.setLocalViewMirror(type);
    callbackSucc(callback);
  }

  @JSMethod(uiThread = false)
  public void startMicrophone(final JSONObject options, final JSCallback callback) {
    mMeeting.startMicrophone();
    callbackSucc(callback);
  }

  @JSMethod(uiThread = false)
  public void stopMicrophone(final JSONObject options, final JSCallback callback) {
    mMeeting.stopMicrophone();
    callbackSucc(callback);
  }

  @JSMethod(uiThread = false)
  public void setAudioQuality(final JSONObject options, final JSCallback callback) {
    if (!options.containsKey("quality")) {
      callbackParam(callback, "quality参数为必填");
      return;
    }

    int quality = options.getIntValue("quality");
    // The JS quality code is converted by dataModel before the SDK call.
    quality = dataModel.hyAudioQuality(quality);
    mMeeting.setAudioQuality(quality);
    callbackSucc(callback);
  }

  @JSMethod(uiThread = false)
  public void muteLocalAudio(final JSONObject options, final JSCallback callback) {
    // isMute defaults to false, so a call without it unmutes the local microphone.
    Boolean isMute = false;
    if (options.containsKey("isMute")) {
      isMute = options.getBooleanValue("isMute");
    }

    mMeeting.muteLocalAudio(isMute);
    callbackSucc(callback);
  }

  @JSMethod(uiThread = false)
  public void setSpeaker(final JSONObject options, final JSCallback callback) {
    // isSpeaker defaults to false when absent.
    Boolean isSpeaker = false;
    if (options.containsKey("isSpeaker")) {
      isSpeaker = options.getBooleanValue("isSpeaker");
    }

    mMeeting.setSpeaker(isSpeaker);
    callbackSucc(callback);
  }

  @JSMethod(uiThread = false)
  public void setAudioCaptureVolume(final JSONObject options, final JSCallback callback) {
    if (!options.containsKey("volume")) {
      callbackParam(callback, "volume参数为必填");
      return;
    }

    // volume is passed unchanged; any range rule is left to the SDK.
    int volume = options.getIntValue("volume");
    mMeeting.setAudioCaptureVolume(volume);
    callbackSucc(callback);
  }

  @JSMethod(uiThread = false)
  public void setAudioPlayoutVolume(final JSONObject options, final JSCallback callback) {
    if (!options.containsKey("volume")) {
      callbackParam(callback, "volume参数为必填");
      return;
    }

    int volume = options.getIntValue("volume");
    mMeeting.setAudioPlayoutVolume(volume);
    callbackSucc(callback);
  }

  @JSMethod(uiThread = false)
  public void startFileDumping(final JSONObject options, final JSCallback callback) {
    if (!options.containsKey("filePath")) {
      callbackParam(callback, "filePath参数为必填");
      return;
    }

    String relativeFilePath = options.getString("filePath");
    // Plain string concatenation, so the separator must come from one side: docPath /data/doc/ and
    // filePath rec/a.aac give /data/doc/rec/a.aac.
    String filePath = docPath + relativeFilePath;

    File file = new File(filePath);
    File fileParent = file.getParentFile();
    // The recording's folder is created first, including missing parents.
    if (!fileParent.exists()) {
      fileParent.mkdirs();
    }

    // Only filePath is set; every other recording field keeps its SDK default.
    TRTCCloudDef.TRTCAudioRecordingParams audioRecordingParams = new TRTCCloudDef.TRTCAudioRecordingParams();
    audioRecordingParams.filePath = filePath;

    mMeeting.startFileDumping(audioRecordingParams);
    callbackSucc(callback);
  }

  @JSMethod(uiThread = false)
  public void stopFileDumping(final JSONObject options, final JSCallback callback) {
    mMeeting.stopFileDumping();
    callbackSucc(callback);
  }

  @JSMethod(uiThread = false)
  public void enableAudioEvaluation(final JSONObject options, final JSCallback callback) {
    // enable defaults to false, so a call without it turns audio evaluation off.
    Boolean enable = false;
    if (options.containsKey("enable")) {
      enable = options.getBooleanValue("enable");
    }

    mMeeting.enableAudioEvaluation(enable);
    callbackSucc(callback);
  }

  @JSMethod(uiThread = true)
  public void startScreenCapture(final JSONObject options, final JSCallback callback) {
    if (!isAuth) {
      callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
      return;
    }

    // enc stays null unless encParams has videoResolution or videoBitrate.
    TRTCCloudDef.TRTCVideoEncParam enc = null;
    if (options.containsKey("encParams")) {
      JSONObject encParams = options.getJSONObject("encParams");
      if (encParams.containsKey("videoResolution") || encParams.containsKey("videoBitrate")) {
        // getIntValue yields 0 for a missing key, so with only videoBitrate present the resolution
        // mapped by dataModel comes from 0.
        int videoResolution = encParams.getIntValue("videoResolution");
        videoResolution = dataModel.hyVideoResolution(videoResolution);

        int resMode = 0;
        if (encParams.containsKey("resMode")) {
          resMode = encParams.getIntValue("resMode");
        }
        resMode = dataModel.hyVideoResolutionMode(resMode);

        // Defaults: 15 fps, resMode 0 before mapping, minVideoBitrate 0, and enableAdjustRes false
        // when absent.
        int videoFps = 15;
        if (encParams.containsKey("videoFps")) {
          videoFps = encParams.getIntValue("videoFps");
        }

        int videoBitrate = encParams.getIntValue("videoBitrate");

        int minVideoBitrate = 0;
        if (encParams.containsKey("minVideoBitrate")) {
          minVideoBitrate = encParams.getIntValue("minVideoBitrate");
        }

        boolean enableAdjustRes = encParams.getBooleanValue("enableAdjustRes");

        enc = new TRTCCloudDef.TRTCVideoEncParam();
        enc.videoResolution = videoResolution;
        enc.videoResolutionMode = resMode;
        enc.videoFps = videoFps;
        enc.videoBitrate = videoBitrate;
        enc.minVideoBitrate = minVideoBitrate;
        enc.enableAdjustRes = enableAdjustRes;
      }
    }

    // share is an empty TRTCScreenShareParams when shareParams is present, otherwise null.
    TRTCCloudDef.TRTCScreenShareParams share = null;
    if (options.containsKey("shareParams")) {
      share = new TRTCCloudDef.TRTCScreenShareParams();

      JSONObject shareParams = options.getJSONObject("shareParams");
    }

    int streamType = 0;
    if (options.containsKey("streamType")) {
      streamType = options.getIntValue("streamType");
    }
    // streamType defaults to 0 and is then mapped by dataModel.
    streamType = dataModel.hyVideoStreamType(streamType);


    Activity activity = (Activity) this.getContext();
    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Success is answered right after this call, without waiting for any SDK result.
    mMeeting.startScreenCapture(streamType, enc, share);

    callbackSucc(callback);
  }

  @JSMethod(uiThread = true)
  public void stopScreenCapture(final JSONObject options, final JSCallback callback) {
    // Needs isAuth like startScreenCapture; the keep-screen-on flag is left as it is.
    if (!isAuth) {
      callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
      return;
    }

    mMeeting.stopScreenCapture();
    callbackSucc(callback);
  }

  @JSMethod(uiThread = false)
  public void pauseScreenCapture(final JSONObject options, final JSCallback callback) {
    if (!isAuth) {
      callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
      return;
    }

    // Needs isAuth like the other screen-capture calls.
    mMeeting.pauseScreenCapture();
    callbackSucc(callback);
  }

  @JSMethod(uiThread = false)
  public void resumeScreenCapture(final JSONObject options, final JSCallback callback) {
    if (!isAuth) {
      callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
      return;
    }

    mMeeting.resumeScreenCapture();
    callbackSucc(callback);
  }

  @JSMethod(uiThread = false)
  public void getLiveBroadcastingURL(final JSONObject options, final JSCallback callback) {
    // The URL is returned as {status:true, url} with no error path.
    String url = mMeeting.getLiveBroadcastingURL();

    JSONObject res = new JSONObject();
    res.put("status", true);
    res.put("url", url);

    callback.invoke(res);
  }

  @JSMethod(uiThread = false)
  public void setBeautyStyle(final JSONObject options, final JSCallback callback) {
    if (!isAuth) {
      callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
      return;
    }

    if (!options.containsKey("mode")) {
      callbackParam(callback, "mode参数为必填");
      return;
    }

    int mode = options.getIntValue("mode");
    // The JS style code is converted by dataModel before reaching the beauty manager.
    mode = dataModel.hyBeautyStyle(mode);

    mBeautyManager.setBeautyStyle(mode);
    callbackSucc(callback);
  }

  @JSMethod(uiThread = false)
  public void setBeautyLevel(final JSONObject options, final JSCallback callback) {
    if (!isAuth) {
      callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
      return;
    }

    if (!options.containsKey("level")) {
      callbackParam(callback, "level参数为必填");
      return;
    }

    int level = options.getIntValue("level");
    // level is passed to the beauty manager without conversion or range check.
    mBeautyManager.setBeautyLevel(level);
    callbackSucc(callback);
  }

  @JSMethod(uiThread = false)
  public void setWhitenessLevel(final JSONObject options, final JSCallback callback) {
    if (!isAuth) {
      callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
      return;
    }

    if (!options.containsKey("level")) {
      callbackParam(callback, "level参数为必填");
      return;
    }

    int level = options.getIntValue("level");
    // Same rules as setBeautyLevel: isAuth and level are both required.
    mBeautyManager.setWhitenessLevel(level);
    callbackSucc(callback);
  }

  @JSMethod(uiThread = false)
  public void setRuddyLevel(final JSONObject options, final JSCallback callback) {
    if (!isAuth) {
      callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
      return;
    }

    if (!options.containsKey("level")) {
      callbackParam(callback, "level参数为必填");
      return;
    }

    int level = options.getIntValue("level");
    // Same rules as setBeautyLevel, with the level applied to ruddiness.
    mBeautyManager.setRuddyLevel(level);
    callbackSucc(callback);
  }

  @JSMethod(uiThread = false)
  public void enableSharpnessEnhancement(final JSONObject options, final JSCallback callback) {
    if (!isAuth) {
      callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
      return;
    }

    // Unlike the other flags here, enable defaults to true when absent.
    Boolean enable = true;
    if (options.containsKey("enable")) {
      enable = options.getBooleanValue("enable");
    }

    mBeautyManager.enableSharpnessEnhancement(enable);
    callbackSucc(callback);
  }

  @JSMethod(uiThread = false)
  public void setFilter(final JSONObject options, final JSCallback callback) {
    if (!isAuth) {
      callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
      return;
    }

    if (!options.containsKey("img")) {
      callbackParam(callback, "img参数为必填");
      return;
    }

    String img = options.getString("img");
    // img is a local file path; BitmapFactory.decodeFile returns null when it cannot decode the
    // file, and that result goes to setFilter with success still answered.
    Bitmap bitmap = BitmapFactory.decodeFile(img);
    mBeautyManager.setFilter(bitmap);
    callbackSucc(callback);
  }

  @JSMethod(uiThread = false)
  public void setFilterStrength(final JSONObject options, final JSCallback callback) {
    if (!isAuth) {
      callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
      return;
    }

    // strength defaults to 0.5 when absent.
    float strength = 0.5f;
    if (options.containsKey("strength")) {
      strength = options.getFloatValue("strength");
    }

    mBeautyManager.setFilterStrength(strength);

    callbackSucc(callback);
  }


  @JSMethod(uiThread = false)
  public void sendRoomTextMsg(final JSONObject options, final JSCallback callback) {
    if (!options.containsKey("msg")) {
      callbackParam(callback, "msg参数为必填");
      return;
    }

    String msg = options.getString("msg");
    // The msg parameter in the callback shadows the sent text and carries the SDK message instead.
    mMeeting.sendRoomTextMsg(msg, new TRTCMeetingCallback.ActionCallback() {
      @Override
      public void onCallback(int code, String msg) {
        if (code == 0) {
          callbackSucc(callback);
        } else {
          callbackFail(callback, code, msg);
        }
      }
    });
  }

  @JSMethod(uiThread = false)
  public void sendRoomCustomMsg(final JSONObject options, final JSCallback callback) {
    if (!options.containsKey("cmd") || !options.containsKey("msg")) {
      callbackParam(callback, "cmd和msg参数为必填");
      return;
    }

    String cmd = options.getString("cmd");
    String msg = options.getString("msg");
    // cmd and msg are both required and sent as given.
    mMeeting.sendRoomCustomMsg(cmd, msg, new TRTCMeetingCallback.ActionCallback() {
      @Override
      public void onCallback(int code, String msg) {
        if (code == 0) {
          callbackSucc(callback);
        } else {
          callbackFail(callback, code, msg);
        }
      }
    });
  }

  // 辅助方法
  private Boolean checkPermission() {
    // Runtime permissions exist only from Android 6.0, so older versions return true without
    // checking.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      List<String> permissionList = new ArrayList<>();
      if (ActivityCompat.checkSelfPermission(this.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      }
      if (ActivityCompat.checkSelfPermission(this.getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        permissionList.add(Manifest.permission.CAMERA);
      }
      if (ActivityCompat.checkSelfPermission(this.getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        permissionList.add(Manifest.permission.RECORD_AUDIO);
      }
      if (ActivityCompat.checkSelfPermission(this.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
      }

      // All denied permissions are requested in one call; false only means a request was made, not
      // that it was refused.
      if (permissionList.size() != 0) {
        ActivityCompat.requestPermissions((Activity) this.getContext(), permissionList.toArray(new String[]{}), 0x1000);
        return false;
      }
    }
    return true;
  }

  /**
   * Converts dp to pixels as dip * densityDpi / 160; on a 420 dpi screen 100 dp gives 262.5,
   * truncated to 262.
   */
  public int dipToPix(int dip) {
    DisplayMetrics dm = new DisplayMetrics();
    WindowManager wm = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
    wm.getDefaultDisplay().getMetrics(dm);
    int density = dm.densityDpi;
    return (int) (dip * ((float) density / DisplayMetrics.DENSITY_DEFAULT));
  }

  /**
   * Answers {code, msg} without a status key.
   */
  private void callbackParam(JSCallback callback, int code, String msg) {
    JSONObject res = new JSONObject();
    res.put("code", code);
    res.put("msg", msg);
    callback.invoke(res);
  }

  private void callbackParam(JSCallback callback, String msg) {
    // Every parameter error goes out with code 110.
    callbackParam(callback, 110, msg);
  }

  /**
   * The only shape carrying status; used for every success.
   */
  private void callbackSucc(JSCallback callback, Boolean status) {
    JSONObject res = new JSONObject();
    res.put("status", status);
    callback.invoke(res);
  }

  private void callbackSucc(JSCallback callback) {
    callbackSucc(callback, true);
  }

  /**
   * Answers {code, msg} using the SDK code when one exists.
   */
  private void callbackFail(JSCallback callback, int code, String msg) {
    JSONObject res = new JSONObject();
    res.put("code", code);
    res.put("msg", msg);
    callback.invoke(res);
  }

  private void callbackFail(JSCallback callback, String msg) {
    // Failures found here, without an SDK code, go out with code 911.
    callbackFail(callback, 911, msg);
  }
}
