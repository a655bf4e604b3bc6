/*
 * Exposes audio and video calling to Weex JavaScript as a component. Each @JSMethod reads a
 * JSONObject, checks its required keys, translates integer codes through RYTrtcCallingDataModel,
 * forwards the call to the shared TRTCCalling instance or its beauty and audio-effect managers,
 * and answers through the JSCallback. init must run first, because it assigns calling, dataModel,
 * the remote view map and the isAuth flag that login and many setters read. Video is drawn in
 * TXCloudVideoView children of one RelativeLayout, placed by dp rectangles. Success replies are
 * {status:true}; failures are {code,msg}.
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
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garviren.tencentimpro.model.calling.TRTCCalling;
import com.garviren.tencentimpro.model.calling.TRTCCallingDelegate;
import com.garviren.tencentimpro.model.calling.impl.TRTCCallingImpl;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;
import com.tencent.liteav.audio.TXAudioEffectManager;
import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloudDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * As the component's host view, it returns the inflated calling layout, and every video view is
 * added into its inner RelativeLayout at an absolute position given by left and top margins.
 */
public class RYTrtcCalling extends WXComponent {

    /**
     * Root of the inflated layout, returned to Weex as the host view.
     */
    private View mMainViewLayout;
    /**
     * Maps a userId to the remote video view shown for it. Created in init, filled by
     * startRemoteView, read by updateRemoteView and emptied per user by stopRemoteView.
     */
    private Map<String, TXCloudVideoView> mRemoteViewList;
    /**
     * Single local camera view. It is null until the first openCamera, and updateLocalView reports
     * a failure while it is null.
     */
    private TXCloudVideoView mLocalView;
    /**
     * Parent of every video view; children are positioned only through RelativeLayout margins
     * measured from its top-left corner.
     */
    private RelativeLayout mContainer;
    /**
     * Shared calling instance obtained in init; every call-control method delegates to it.
     */
    private TRTCCalling calling;
    /**
     * Wrapper whose delegate is registered on calling. It is kept so that the same delegate can be
     * removed later.
     */
    private RYCallingListener mCallingListener;
    /**
     * JS callback handed to the listener and kept alive so it can be invoked more than once.
     */
    private JSCallback mCallingListenCallback;
    /**
     * Singleton that turns the integer codes sent from JavaScript into SDK constants and enum
     * values.
     */
    private RYTrtcCallingDataModel dataModel;
    private TXBeautyManager mBeautyManager;
    private TXAudioEffectManager mAudioEffectManager;
    /**
     * Flag forwarded to the listener; it is set from the isUserVolume parameter in
     * setCallingListener.
     */
    private Boolean isUserVolume;

    //是否已通过服务端授权
    private Boolean isAuth;

    public RYTrtcCalling(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected View initComponentHostView(Context context) {
        mMainViewLayout = View.inflate(getContext(), R.layout.calling, null);
        // The container is looked up once here, so later methods can add and remove video views
        // without searching the layout again.
        mContainer = mMainViewLayout.findViewById(R.id.container);
        return mMainViewLayout;
    }

    /**
     * 初始化
     *
     * @param params   参数
     * @param callback 回调函数 {status:true}
     */
    @JSMethod(uiThread = false)
    public void init(JSONObject params, JSCallback callback) {
        // Permissions are requested asynchronously; the return value is not used, so init goes on
        // and reports success whether or not the user has granted them yet.
        checkPermission();
        // A missing isServerAuth key counts as false.
        Boolean isServerAuth = params.containsKey("isServerAuth") ? params.getBooleanValue("isServerAuth") : false;
        // Authorization is checked only when isServerAuth is true and sdkAppId is present. In
        // every other case isAuth is false, so the methods guarded by isAuth answer with code 110
        // and login then requires userSig.
        if (isServerAuth && params.containsKey("sdkAppId")) {
            String packageName = getContext().getPackageName();
            int sdkAppId = params.getIntValue("sdkAppId");

            JSONObject postParam = new JSONObject();
            postParam.put("sdkAppId", sdkAppId);
            postParam.put("packageName", packageName);
            postParam.put("module", "impro");

            // Sends sdkAppId, the app's package name and the module name "impro" to the auth path.
            // Whatever checkAuth returns becomes isAuth for the rest of the component's use.
            isAuth = RYIMProUtils.getInstance().checkAuth("/app/impro/auth", postParam);
        } else {
            isAuth = false;
        }

        dataModel = RYTrtcCallingDataModel.getInstance();
        // A new map on every init, so views tracked by an earlier init are no longer looked up by
        // userId.
        mRemoteViewList = new HashMap<>();

        // The beauty and audio-effect managers are fetched once from the shared instance and
        // reused by all the effect setters.
        calling = TRTCCallingImpl.sharedInstance(getContext());
        mBeautyManager = calling.getBeautyManager();
        mAudioEffectManager = calling.getAudioEffectManager();

        this.callbackSucc(callback);
    }

    /**
     * 监听状态
     *
     * @param params   参数
     * @param callback 事件回调
     */
    @JSMethod(uiThread = false)
    public void setCallingListener(JSONObject params, JSCallback callback) {
        mCallingListenCallback = callback;
        // The flag is reset and then read from params. getBooleanValue yields false for a missing
        // key, so the final value is simply the parameter, or false when it is absent.
        isUserVolume = false;
        if (isUserVolume == false) {
            isUserVolume = params.getBooleanValue("isUserVolume");
        }
        // Every call adds a new delegate to calling, after removing the delegate of an earlier
        // call, so the listener stored last is the only one that removeCallingListener removes.
        if (mCallingListener != null) {
            calling.removeDelegate(mCallingListener.getListener());
        }
        // The new listener gets the callback and the volume flag before its delegate is added, so
        // no event reaches it without them.
        mCallingListener = new RYCallingListener();
        mCallingListener.setCallback(mCallingListenCallback);
        mCallingListener.setIsUserVolume(isUserVolume);
        TRTCCallingDelegate listener = mCallingListener.getListener();
        calling.addDelegate(listener);

        JSONObject res = new JSONObject();
        res.put("status", true);
        // The first reply keeps the callback alive instead of using callbackSucc, so the same
        // callback, which the listener also holds, can be invoked again afterwards.
        mCallingListenCallback.invokeAndKeepAlive(res);
    }

    /**
     * 移除监听状态
     *
     * @param params   参数
     * @param callback 事件回调
     */
    @JSMethod(uiThread = false)
    public void removeCallingListener(JSONObject params, JSCallback callback) {
        // Dropping the stored callback here does not touch the listener's own copy. That copy goes
        // away with the listener in the next step.
        if (null != mCallingListenCallback) {
            mCallingListenCallback = null;
        }
        // With no setCallingListener before, there is no delegate to remove.
        if (mCallingListener != null) {
            TRTCCallingDelegate listener = mCallingListener.getListener();
            calling.removeDelegate(listener);
            mCallingListener = null;
        }
        this.callbackSucc(callback);
    }

    /**
     * 销毁实例
     *
     * @param params   参数
     * @param callback 事件回调
     */
    @JSMethod(uiThread = true)
    public void destroy(JSONObject params, JSCallback callback) {
        // Runs on the UI thread. Only the calling instance is destroyed; the views in the
        // container, the map and the field that refers to calling stay as they are.
        calling.destroy();
        this.callbackSucc(callback);
    }

    /**
     * 登录接口
     *
     * @param params   参数
     * @param callback {status:true}
     */
    @JSMethod(uiThread = false)
    public void login(JSONObject params, final JSCallback callback) {

        // sdkAppId and userId are both required; without either the reply is code 110 and login is
        // never attempted.
        if (params.containsKey("sdkAppId") && params.containsKey("userId")) {
            int sdkAppId = params.getIntValue("sdkAppId");
            String userId = params.getString("userId");
            // userSig is resolved in order: an explicit userSig parameter wins; if it is absent
            // and isAuth is false, the reply is a 110 error; otherwise the signature is fetched
            // from the getusersig path for this userId. For example, {sdkAppId, userId:"a"} with
            // isAuth true fetches the signature for "a".
            String userSig = "";
            if (params.containsKey("userSig")) {
                userSig = params.getString("userSig");
            } else if (!isAuth) {
                callbackParam(callback, "userSig参数为必填");
                return;
            } else {
                userSig = RYIMProUtils.getInstance().getUserSig("/app/impro/getusersig", userId);
            }

            // The reply is deferred until the SDK answers: onError forwards the SDK's own code and
            // description, and onSuccess replies {status:true}.
            calling.login(sdkAppId, userId, userSig, new TRTCCalling.ActionCallBack() {
                @Override
                public void onError(int code, String desc) {
                    callbackFail(callback, code, desc);
                }

                @Override
                public void onSuccess() {
                    callbackSucc(callback);
                }
            });

        } else {
            callbackParam(callback, "sdkAppId和userId参数为必填");
        }

    }

    /**
     * 注销 TRTC服务
     *
     * @param params   参数
     * @param callback {status:true}
     */
    @JSMethod(uiThread = false)
    public void logout(JSONObject params, final JSCallback callback) {
        // Reads no parameters. Like login, the reply waits for the SDK's result and carries its
        // error code on failure.
        calling.logout(new TRTCCalling.ActionCallBack() {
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


    /**
     * 设置视频编码参数
     *
     * @param params 参数
     * @param callback
     */
    @JSMethod(uiThread = false)
    public void setVideoEncoderParam(JSONObject params, JSCallback callback) {
        // Authorization is checked before any parameter, so an app without authorization gets the
        // same code 110 reply whatever it sends. The same guard opens every method below that
        // tests isAuth.
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }

        // Only resolution and bitrate are required. The other encoder fields fall back to
        // defaults: resMode 0, fps 15, minVideoBitrate 0 and enableAdjustRes false, since
        // getBooleanValue gives false for a missing key.
        if (!params.containsKey("videoResolution") || !params.containsKey("videoBitrate")) {
            callbackParam(callback, "videoResolution和videoBitrate参数为必填");
            return;
        }

        int videoResolution = params.getIntValue("videoResolution");
        // The JS-side resolution code is replaced by the SDK value that the data model maps it to.
        videoResolution = dataModel.hyVideoResolution(videoResolution);

        int resMode = params.containsKey("resMode") ? params.getIntValue("resMode") : 0;
        // The default resMode of 0 is also passed through the data model, so an absent key sends
        // hyVideoResolutionMode(0) to the SDK, not a raw 0.
        resMode = dataModel.hyVideoResolutionMode(resMode);

        int videoFps = params.containsKey("videoFps") ? params.getIntValue("videoFps") : 15;
        int videoBitrate = params.getIntValue("videoBitrate");
        int minVideoBitrate = params.containsKey("minVideoBitrate") ? params.getIntValue("minVideoBitrate") : 0;
        boolean enableAdjustRes = params.getBooleanValue("enableAdjustRes");

        TRTCCloudDef.TRTCVideoEncParam encParams = new TRTCCloudDef.TRTCVideoEncParam();
        encParams.videoResolution = videoResolution;
        encParams.videoResolutionMode = resMode;
        encParams.videoFps = videoFps;
        encParams.videoBitrate = videoBitrate;
        encParams.minVideoBitrate = minVideoBitrate;
        encParams.enableAdjustRes = enableAdjustRes;

        // All six fields are applied in one encoder parameter object; success is reported right
        // after handing it over.
        calling.setVideoEncoderParam(encParams);
        this.callbackSucc(callback);
    }

    /**
     * 发起通话
     *
     * @param params
     * @param callback
     */
    @JSMethod(uiThread = false)
    public void call(JSONObject params, JSCallback callback) {

        // userId and type are both required. type is translated with hyCallType, and success means
        // only that the call was handed to calling, not that anyone answered.
        if (params.containsKey("userId") && params.containsKey("type")) {

            String userId = params.getString("userId");
            int type = params.getIntValue("type");

            type = dataModel.hyCallType(type);
            calling.call(userId, type);
            this.callbackSucc(callback);
        } else {
            this.callbackParam(callback, "userId和type参数为必填");
        }

    }

    /**
     * 发起多人通话
     *
     * @param params
     * @param callback
     */
    @JSMethod(uiThread = false)
    public void groupCall(JSONObject params, JSCallback callback) {

        // userIdList and type are required; groupId is optional and stays null when absent.
        if (!params.containsKey("userIdList") || !params.containsKey("type")) {
            this.callbackParam(callback, "userIdList和type参数为必填");
            return ;
        }

        JSONArray userIdList = params.getJSONArray("userIdList");
        int type = params.getIntValue("type");
        String groupId = null;
        if (params.containsKey("groupId")) {
            groupId = params.getString("groupId");
        }

        // Copies the JSON array into a List<String>, converting each element with getString. An
        // empty array gives an empty list, which is still passed on.
        List<String> realList = new ArrayList<String>();
        for(int i=0;i < userIdList.size(); i++) {
            realList.add(userIdList.getString(i));
        }
        type = dataModel.hyCallType(type);
        // The type goes through the same hyCallType mapping as a one-to-one call.
        calling.groupCall(realList, type, groupId);
        this.callbackSucc(callback);

    }


    /**
     * 接受通话请求
     *
     * @param params
     * @param callback
     */
    @JSMethod(uiThread = false)
    public void accept(JSONObject params, JSCallback callback) {
        // accept, reject and hangup read no parameters and always reply {status:true} once the
        // request is passed to calling.
        calling.accept();
        this.callbackSucc(callback);
    }

    /**
     * 拒接通话请求
     *
     * @param params
     * @param callback
     */
    @JSMethod(uiThread = false)
    public void reject(JSONObject params, JSCallback callback) {
        calling.reject();
        this.callbackSucc(callback);
    }

    /**
     * 结束通话
     *
     * @param params
     * @param callback
     */
    @JSMethod(uiThread = false)
    public void hangup(JSONObject params, JSCallback callback) {
        calling.hangup();
        this.callbackSucc(callback);
    }


    /**
     * 开始通话 展示远程画面
     *
     * @param params   参数
     * @param callback {status:true}
     */
    @JSMethod(uiThread = true)
    public void startRemoteView(JSONObject params, final JSCallback callback) {
        // Both userId and rect are required; the reply for either being missing is the same 110
        // error.
        if (!params.containsKey("userId") || !params.containsKey("rect")) {
            callbackParam(callback, "rect参数为必填");
            return ;
        }
        final String userId = params.getString("userId");
        JSONObject rect = params.getJSONObject("rect");

        // The rect is in dp and converted with dipToPix. For example, {x:10,y:20,w:160,h:120} on a
        // 480 dpi screen gives left and top margins of 30 and 60 and a 480 by 360 view.
        int x = dipToPix(rect.getIntValue("x"));
        int y = dipToPix(rect.getIntValue("y"));
        int w = dipToPix(rect.getIntValue("w"));
        int h = dipToPix(rect.getIntValue("h"));

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
        layoutParams.setMargins(x, y, 0, 0);
        TXCloudVideoView view = new TXCloudVideoView(getContext());
        // The view is stored under userId before it is added. A second start for the same userId
        // replaces the map entry and takes the earlier view out of the container.
        mContainer.removeView(mRemoteViewList.put(userId, view));

        // A confirmed single tap fires onClick with detail type 1 and the userId, so JavaScript
        // can tell which remote view was tapped. The detector waits long enough to rule out a
        // double tap.
        final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Map<String, Object> p = new HashMap<>();
                Map<String, Object> detail = new HashMap<>();
                detail.put("type", 1);
                detail.put("userId", userId);
                p.put("detail", detail);
                fireEvent("onClick", p);
                return true;
            }
        });
        // Returning true for every event, including ACTION_DOWN, makes the view receive the rest
        // of the gesture, which the detector needs in order to recognise a tap.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                gestureDetector.onTouchEvent(event);
                return true;
            }
        });

        // The view is attached to the container before the SDK is asked to render into it.
        mContainer.addView(view, layoutParams);
        ((Activity) getContext()).getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);   //保持屏幕常亮

        // Rendering for this user starts only after the view has been placed and registered in the
        // map.
        calling.startRemoteView(userId, view);
        this.callbackSucc(callback);
    }


    /**
     * 更新远程画面的位置和层级
     * @param params   参数
     * @param callback {status:true}
     */
    @JSMethod(uiThread = true)
    public void updateRemoteView(JSONObject params, final JSCallback callback) {

        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }

        if (!params.containsKey("userId")) {
            callbackParam(callback, "userId参数为必填");
            return ;
        }

        String userId = params.getString("userId");
        // Only views created by startRemoteView can be updated. An unknown userId gets code 911
        // rather than a parameter error.
        TXCloudVideoView view = mRemoteViewList.get(userId);
        if (view == null) {
            callbackFail(callback, "该用户的远程画面未开启");
            return ;
        }

        // rect is optional. When it is given, it replaces both position and size, converted from
        // dp as in startRemoteView.
        if (params.containsKey("rect")) {
            JSONObject rect = params.getJSONObject("rect");

            int x = dipToPix(rect.getIntValue("x"));
            int y = dipToPix(rect.getIntValue("y"));
            int w = dipToPix(rect.getIntValue("w"));
            int h = dipToPix(rect.getIntValue("h"));

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
            layoutParams.setMargins(x, y, 0, 0);

            view.setLayoutParams(layoutParams);

        }

        // bringToFront moves the view to the end of the container's child list, so it is drawn
        // over its siblings. The layout request and invalidate make that order visible at once.
        Boolean isFront = params.containsKey("isFront") ? params.getBooleanValue("isFront") : false;
        if (isFront) {
            view.bringToFront();

            mContainer.requestLayout();
            mContainer.invalidate();
        }
        this.callbackSucc(callback);
    }

    /**
     * 停止 播放远程画面
     *
     * @param params   参数
     * @param callback {status:true}
     */
    @JSMethod(uiThread = true)
    public void stopRemoteView(JSONObject params, final JSCallback callback) {
        if (!params.containsKey("userId")) {
            callbackParam(callback, "userId参数为必填");
            return ;
        }
        String userId = params.getString("userId");

        // The view is taken from the map, removed from the container and its map entry dropped
        // before calling is told to stop rendering that user.
        TXCloudVideoView view = mRemoteViewList.get(userId);
        mContainer.removeView(view);
        mRemoteViewList.remove(userId);
        calling.stopRemoteView(userId);
        this.callbackSucc(callback);
    }


    /**
     * 打开摄像头 展示本地画面
     *
     * @param params   参数
     * @param callback {status:true}
     */
    @JSMethod(uiThread = true)
    public void openCamera(JSONObject params, final JSCallback callback) {

        // isFront is read before the rect check and is false when absent, choosing the rear camera
        // unless the caller asks for the front.
        Boolean isFront = params.getBooleanValue("isFront");
        if (!params.containsKey("rect")) {
            callbackParam(callback, "rect参数为必填");
            return ;
        }
        JSONObject rect = params.getJSONObject("rect");

        // Position and size come from the dp rect in the same way as for remote views.
        int x = dipToPix(rect.getIntValue("x"));
        int y = dipToPix(rect.getIntValue("y"));
        int w = dipToPix(rect.getIntValue("w"));
        int h = dipToPix(rect.getIntValue("h"));

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
        layoutParams.setMargins(x, y, 0, 0);
        // Each openCamera creates a new local view and overwrites mLocalView, after taking the
        // earlier one out of the container, so closeCamera removes the only one shown.
        mContainer.removeView(mLocalView);
        mLocalView = new TXCloudVideoView(getContext());

        // Taps on the local view fire onClick with type 0 and no userId, unlike remote views,
        // which send type 1 with the user.
        final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Map<String, Object> p = new HashMap<>();
                Map<String, Object> detail = new HashMap<>();
                detail.put("type", 0); //0代表本地视图
                p.put("detail", detail);
                fireEvent("onClick", p);
                return true;
            }
        });
        mLocalView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });

        // Attached before openCamera so the SDK renders into a view that is already in the layout.
        mContainer.addView(mLocalView, layoutParams);

        ((Activity) getContext()).getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);   //保持屏幕常亮

        calling.openCamera(isFront, mLocalView);
        this.callbackSucc(callback);
    }


    /**
     * 更新本地画面的位置和层级
     * @param params   参数
     * @param callback {status:true}
     */
    @JSMethod(uiThread = true)
    public void updateLocalView(JSONObject params, final JSCallback callback) {

        // Fails with code 911 when openCamera has never been called, since the field is then still
        // null.
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (mLocalView == null) {
            callbackFail(callback, "本地画面未开启");
            return;
        }

        // Same optional rect and isFront handling as updateRemoteView, applied to the single local
        // view.
        if (params.containsKey("rect")) {
            JSONObject rect = params.getJSONObject("rect");

            int x = dipToPix(rect.getIntValue("x"));
            int y = dipToPix(rect.getIntValue("y"));
            int w = dipToPix(rect.getIntValue("w"));
            int h = dipToPix(rect.getIntValue("h"));

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
            layoutParams.setMargins(x, y, 0, 0);

            mLocalView.setLayoutParams(layoutParams);

        }
        Boolean isFront = params.containsKey("isFront")  ? params.getBooleanValue("isFront") : false;
        if (isFront) {
            mLocalView.bringToFront();

            mContainer.requestLayout();
            mContainer.invalidate();

        }

        this.callbackSucc(callback);
    }


    /**
     * 切换前后摄像头
     *
     * @param params
     * @param callback
     */
    @JSMethod(uiThread = false)
    public void switchCamera(JSONObject params, JSCallback callback) {

        // A missing isFront gives false, so switchCamera is asked for the rear camera.
        Boolean isFront = params.containsKey("isFront") ? params.getBooleanValue("isFront") : false;
        calling.switchCamera(isFront);
        this.callbackSucc(callback);
    }

    /**
     * 关闭camera
     *
     * @param params   参数
     * @param callback {status:true}
     */
    @JSMethod(uiThread = true)
    public void closeCamera(JSONObject params, final JSCallback callback) {

        ((Activity) getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The keep-screen-on flag is a window-wide setting that startRemoteView also sets, so
        // clearing it here applies even while remote views are still shown.
        mContainer.removeView(mLocalView);
        calling.closeCamera();
        this.callbackSucc(callback);
    }

    /**
     * 麦克风静音
     *
     * @param params
     * @param callback
     */
    @JSMethod(uiThread = false)
    public void setMicMute(JSONObject params, JSCallback callback) {

        // A missing isMute gives false, which unmutes the microphone.
        Boolean isMute = params.containsKey("isMute") ? params.getBooleanValue("isMute") : false;
        calling.setMicMute(isMute);
        this.callbackSucc(callback);
    }

    /**
     * 免提
     *
     * @param params
     * @param callback
     */
    @JSMethod(uiThread = false)
    public void setHandsFree(JSONObject params, JSCallback callback) {

        // A missing isHandsFree gives false.
        Boolean isHandsFree = params.containsKey("isHandsFree") ? params.getBooleanValue("isHandsFree") : false;
        calling.setHandsFree(isHandsFree);
        this.callbackSucc(callback);
    }

    /**
     * 切换为语音通话
     *
     * @param params
     * @param callback
     */
    @JSMethod(uiThread = false)
    public void switchToAudio(JSONObject params, JSCallback callback) {

        // Reads no parameters and always replies {status:true}.
        calling.switchToAudioCall();
        this.callbackSucc(callback);
    }


    /**
     * 设置美颜风格
     *
     * @param params
     * @param callback
     */
    @JSMethod(uiThread = false)
    public void setBeautyStyle(JSONObject params, JSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }

        if (!params.containsKey("mode")) {
            callbackParam(callback, "mode参数为必填");
            return ;
        }

        int mode = params.getIntValue("mode");
        // The beauty style code is mapped by the data model; level values in the setters below are
        // passed to the manager unchanged, with no range check here.
        mode = dataModel.hyBeautyStyle(mode);
        mBeautyManager.setBeautyStyle(mode);
        this.callbackSucc(callback);
    }

    /**
     * 设置美颜等级
     *
     * @param params
     * @param callback
     */
    @JSMethod(uiThread = false)
    public void setBeautyLevel(JSONObject params, JSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }

        if (!params.containsKey("level")) {
            callbackParam(callback, "level参数为必填");
            return ;
        }

        int level = params.getIntValue("level");
        mBeautyManager.setBeautyLevel(level);

        this.callbackSucc(callback);
    }

    /**
     * 设置美白等级
     *
     * @param params
     * @param callback
     */
    @JSMethod(uiThread = false)
    public void setWhitenessLevel(JSONObject params, JSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }

        if (!params.containsKey("level")) {
            callbackParam(callback, "level参数为必填");
            return ;
        }

        int level = params.getIntValue("level");
        // Whiteness level goes to the manager as given, like the beauty level above.
        mBeautyManager.setWhitenessLevel(level);
        this.callbackSucc(callback);
    }

    /**
     * 设置红润等级
     *
     * @param params
     * @param callback
     */
    @JSMethod(uiThread = false)
    public void setRuddyLevel(JSONObject params, JSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }

        if (!params.containsKey("level")) {
            callbackParam(callback, "level参数为必填");
            return ;
        }

        int level = params.getIntValue("level");
        // Ruddy level goes to the manager as given.
        mBeautyManager.setRuddyLevel(level);
        this.callbackSucc(callback);
    }

    /**
     * 设置锐化效果
     *
     * @param params
     * @param callback
     */
    @JSMethod(uiThread = false)
    public void enableSharpnessEnhancement(JSONObject params, JSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }

        // A missing enable key gives false, which turns sharpening off.
        Boolean enable = params.getBooleanValue("enable");
        mBeautyManager.enableSharpnessEnhancement(enable);

        this.callbackSucc(callback);
    }

    /**
     * 设置滤镜
     *
     * @param params
     * @param callback
     */
    @JSMethod(uiThread = false)
    public void setFilter(JSONObject params, JSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }

        if (!params.containsKey("img")) {
            callbackParam(callback, "img参数为必填");
            return ;
        }
        //这里的img是本地文件绝对路径
        String img = params.getString("img");
        // img is read as a file path. BitmapFactory.decodeFile returns null when the file cannot
        // be decoded, and that null is passed to setFilter as it is.
        Bitmap imgBit = BitmapFactory.decodeFile(img);
        mBeautyManager.setFilter(imgBit);

        this.callbackSucc(callback);
    }

    /**
     * 设置滤镜程度
     *
     * @param params
     * @param callback
     */
    @JSMethod(uiThread = false)
    public void setFilterStrength(JSONObject params, JSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (!params.containsKey("strength")) {
            callbackParam(callback, "strength参数为必填");
            return ;
        }

        // Strength is read as a float and forwarded unchanged.
        float strength = params.getFloatValue("strength");
        mBeautyManager.setFilterStrength(strength);

        this.callbackSucc(callback);
    }

    /**
     * 设置是否开启耳返
     *
     * @param params
     * @param callback
     */
    @JSMethod(uiThread = false)
    public void enableVoiceEarMonitor(JSONObject params, JSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        // A missing enable key gives false, which turns ear monitoring off.
        boolean enable = params.getBooleanValue("enable");

        mAudioEffectManager.enableVoiceEarMonitor(enable);
        this.callbackSucc(callback);
    }

    /**
     * 设置耳返音量
     *
     * @param params
     * @param callback
     */
    @JSMethod(uiThread = false)
    public void setVoiceEarMonitorVolume(JSONObject params, JSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }

        if (!params.containsKey("volume")) {
            callbackParam(callback, "volume参数为必填");
            return ;
        }

        int volume = params.getIntValue("volume");
        // The volume integer is forwarded without range checks.
        mAudioEffectManager.setVoiceEarMonitorVolume(volume);
        this.callbackSucc(callback);
    }

    /**
     * 设置混响效果
     *
     * @param params
     * @param callback
     */
    @JSMethod(uiThread = false)
    public void setVoiceReverbType(JSONObject params, JSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }

        if (!params.containsKey("mode")) {
            callbackParam(callback, "mode参数为必填");
            return ;
        }

        int mode = params.getIntValue("mode");
        // The reverb code is turned into a TXVoiceReverbType enum value by the data model before
        // it reaches the audio manager.
        TXAudioEffectManager.TXVoiceReverbType realMode = dataModel.hyVoiceReverbType(mode);
        mAudioEffectManager.setVoiceReverbType(realMode);
        this.callbackSucc(callback);
    }

    /**
     * 设置变声效果
     *
     * @param params
     * @param callback
     */
    @JSMethod(uiThread = false)
    public void setVoiceChangerType(JSONObject params, JSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }

        if (!params.containsKey("mode")) {
            callbackParam(callback, "mode参数为必填");
            return ;
        }

        int mode = params.getIntValue("mode");
        // The voice changer code is mapped to a TXVoiceChangerType in the same way.
        TXAudioEffectManager.TXVoiceChangerType realMode = dataModel.hyVoiceChangeType(mode);
        mAudioEffectManager.setVoiceChangerType(realMode);
        this.callbackSucc(callback);
    }


    /**
     * 设置麦克风音量
     *
     * @param params
     * @param callback
     */
    @JSMethod(uiThread = false)
    public void setVoiceCaptureVolume(JSONObject params, JSCallback callback) {
        if (!isAuth) {
            callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }

        if (!params.containsKey("volume")) {
            callbackParam(callback, "volume参数为必填");
            return ;
        }

        int volume = params.getIntValue("volume");
        // The capture volume is forwarded as given.
        mAudioEffectManager.setVoiceCaptureVolume(volume);
        this.callbackSucc(callback);
    }


    //检查权限
    private Boolean checkPermission() {
        // Runtime permissions exist only from API 23 on. On older versions the method returns true
        // without checking anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permission = new ArrayList<>();
            // Collects only the permissions among the four that are not yet granted, so a repeated
            // init asks just for what is still missing.
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permission.add(Manifest.permission.CAMERA);
            }
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permission.add(Manifest.permission.RECORD_AUDIO);
            }
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (permission.size() != 0) {
                // Requests the missing permissions from the component's context cast to Activity,
                // with request code 0x1000, and returns false at once; the user's answer goes to
                // the Activity, not here.
                ActivityCompat.requestPermissions((Activity) getContext(), permission.toArray(new String[]{}), 0x1000);
                return false;
            }
        }
        return true;
    }

    /**
     * dip转px
     * @param dipValue
     * @return
     */
    public int dipToPix(int dipValue){
        // Scales by densityDpi divided by DENSITY_DEFAULT (160) and truncates toward zero. For
        // example, 100 dp at 420 dpi gives 100 × 2.625 = 262.5, returned as 262.
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        int densityDpi = dm.densityDpi;
        return (int)(dipValue * ((float)densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Builds the {code,msg} reply. The String overload below always uses code 110, which this
     * component sends for missing parameters and for missing authorization.
     */
    private void callbackParam(JSCallback callback, int code, String msg){
        JSONObject res = new JSONObject();
        res.put("code", code);
        res.put("msg", msg);
        callback.invoke(res);
    }

    private void callbackParam(JSCallback callback, String msg) {
        this.callbackParam(callback, 110, msg);
    }

    /**
     * Builds the {status} reply. The one-argument overload below always sends true.
     */
    private void callbackSucc(JSCallback callback, Boolean status) {
        JSONObject res = new JSONObject();
        res.put("status", status);
        callback.invoke(res);
    }

    private void callbackSucc(JSCallback callback) {
        this.callbackSucc(callback, true);
    }

    /**
     * Same {code,msg} shape as callbackParam. The String overload uses code 911, sent when the
     * requested view is not open, while login and logout pass the SDK's own codes.
     */
    private void callbackFail(JSCallback callback, int code, String msg){
        JSONObject res = new JSONObject();
        res.put("code", code);
        res.put("msg", msg);
        callback.invoke(res);
    }

    private void callbackFail(JSCallback callback, String msg) {
        this.callbackFail(callback, 911, msg);
    }

}
