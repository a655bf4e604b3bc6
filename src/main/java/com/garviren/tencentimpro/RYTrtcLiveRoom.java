/*
 * Exposes a live-streaming room to the Weex JS side as a view component. The @JSMethod handlers
 * take a fastjson param object and check its required keys where they have any. They then call the
 * shared TRTCLiveRoom, its audio-effect and beauty managers, or, for screen capture,
 * TXTRTCLiveRoom.getInstance(), and answer through the given JSCallback. init must run first: it
 * creates mLiveRoom, the two managers and dataModel, and it sets the isAuth flag that many layout,
 * effect, music, beauty and screen-capture methods check. Video appears in TXCloudVideoView
 * children of mContainer, placed at dip rects converted by dipToPix. One-shot replies are {status}
 * on success or {code, msg} on failure, while event streams keep a stored callback alive with
 * invokeAndKeepAlive.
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
import com.garviren.tencentimpro.model.liveRoom.TRTCLiveRoom;
import com.garviren.tencentimpro.model.liveRoom.TRTCLiveRoomCallback;
import com.garviren.tencentimpro.model.liveRoom.TRTCLiveRoomDef;
import com.garviren.tencentimpro.model.liveRoom.TRTCLiveRoomDelegate;
import com.garviren.tencentimpro.model.liveRoom.impl.av.trtc.TXTRTCLiveRoom;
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

/*
*   直播间功能扩展
* */

public class RYTrtcLiveRoom extends WXComponent {
    /**
     * Set to false by init and becomes true only when server auth was requested and checkAuth
     * returned true. Besides gating methods, it decides whether login may fetch a userSig when
     * none is passed.
     */
    private Boolean isAuth; // 是否进行了签名验证
    /**
     * Root view inflated from R.layout.live_room and returned to Weex as this component's host
     * view.
     */
    private View mMainViewLayout;
    private TRTCLiveRoom mLiveRoom;
    /**
     * Parent of every video view this class creates. Local and remote previews are added here as
     * RelativeLayout children, positioned only by their left and top margins.
     */
    private RelativeLayout mContainer;
    /**
     * Read from mLiveRoom in init. The ear-monitor, voice-effect and background-music methods all
     * go through this one manager.
     */
    private TXAudioEffectManager mAudioEffectManager;
    /**
     * Read from mLiveRoom in init and used by the beauty, whiteness, ruddy, sharpness and filter
     * methods.
     */
    private TXBeautyManager mBeautyManager;
    /**
     * Replaced by each startCameraPreview call. updateLocalView and stopCameraPreview act on
     * whatever view it holds at the time.
     */
    private TXCloudVideoView mLocalView; // 本地预览的视图
    /**
     * Filled by startPlay, read by updateRemoteView and cleared per user by stopPlay. The key is
     * the userId string, so a second startPlay for the same userId overwrites that user's entry.
     */
    private Map<String, TXCloudVideoView> mRemoteViewList; // 远端预览的视图
    /**
     * Adapter whose delegate is registered with mLiveRoom by setLiveRoomListener.
     * removeLiveRoomListener sets it back to null.
     */
    private RYLiveRoomListener mLiveRoomListener;
    /**
     * This callback and the next three are long-lived. They receive repeated messages through
     * invokeAndKeepAlive until the matching remove method sets them to null.
     */
    private JSCallback mLiveRoomListenCallback;
    /**
     * Receives the later outcome of requestJoinAnchor. While it is null, that outcome is dropped.
     */
    private JSCallback mLinkMicListenCallback;
    /**
     * Receives the later outcome of requestRoomPK. While it is null, that outcome is dropped.
     */
    private JSCallback mRoomPKListenCallback;
    /**
     * One field shared by every music observer registered through setMusicListener, whatever the
     * music id. The most recent setMusicListener call decides which JS callback all of them report
     * to.
     */
    private JSCallback mMusicListenCallback;
    /**
     * Singleton set in init. It turns SDK info lists into JSONArrays and maps the JS side's
     * integer modes to SDK values.
     */
    private RYTrtcLiveRoomDataModel dataModel;

    /**
     * Weex builds the component through this constructor. No SDK objects exist yet; they appear
     * only when the JS side calls init.
     */
    public RYTrtcLiveRoom(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    /**
     * Weex calls this to create the host view. The container is looked up once here because
     * startCameraPreview and startPlay add children to it directly.
     */
    @Override
    protected View initComponentHostView(Context context) {
        mMainViewLayout = View.inflate(getContext(), R.layout.live_room, null);
        mContainer = mMainViewLayout.findViewById(R.id.container);
        return mMainViewLayout;
    }

    /**
     * 初始化模块
     * <p>
     * 在调用其他方法前，请确保已调用过本方法。
     *
     * @param context  初始化参数
     * @param callback 输出开通状态
     */
    @JSMethod(uiThread = false)
    public void init(JSONObject context, JSCallback callback) {
        // 检查权限
        this.checkPermission();

        // 是否进行签名验证
        isAuth = false;
        // checkPermission above only starts the system permission request; init carries on without
        // waiting for the user and does not use its result. Server auth runs only when
        // isServerAuth is true and sdkAppId is present. Example: {isServerAuth:true,
        // sdkAppId:12345} sends sdkAppId 12345, the app's package name and module "impro" to the
        // default path. Any other input leaves isAuth false.
        if (context.getBooleanValue("isServerAuth") && context.containsKey("sdkAppId")) {
            String packageName = getContext().getPackageName();
            int sdkAppId = context.getIntValue("sdkAppId");
            JSONObject params = new JSONObject();
            params.put("sdkAppId", sdkAppId);
            params.put("packageName", packageName);
            params.put("module", "impro");

            // Default auth path. An authPath key in the init context replaces it.
            String authPath = "/app/impro/auth";
            if (context.containsKey("authPath")) {
                authPath = context.getString("authPath");
            }
            // checkAuth returns its answer as a plain value, so init replies only after the check
            // has finished.
            isAuth = RYIMProUtils.getInstance().checkAuth(authPath, params);
        }

        // Fetched here rather than in the constructor, so list conversions and mode mappings work
        // only after init.
        dataModel = RYTrtcLiveRoomDataModel.getInstance();

        // 实例化嵌入模块
        this.mRemoteViewList = new HashMap<>();
        // sharedInstance supplies the room object for this context. After destroy nulls mLiveRoom,
        // calling init again is what gives this component a room. The managers on the next two
        // lines come from the same instance.
        this.mLiveRoom = TRTCLiveRoom.sharedInstance(getContext());
        this.mAudioEffectManager = mLiveRoom.getAudioEffectManager();
        this.mBeautyManager = mLiveRoom.getBeautyManager();

        // The reply is {status:true} even when auth fails. The JS side sees the auth result only
        // when a gated method later answers with code 110.
        this.callbackSucc(callback);
    }

    /**
     * 设置视频直播监听回调
     *
     * @param param    视频直播初始化参数
     * @param callback 开通回调
     */
    @JSMethod(uiThread = false)
    public void setLiveRoomListener(JSONObject param, JSCallback callback) {
        // Stored so removeLiveRoomListener can drop it later.
        this.mLiveRoomListenCallback = callback;

        // 设置直播间事件代理
        mLiveRoomListener = new RYLiveRoomListener();
        // The adapter forwards room events to the JS callback. A call here replaces any earlier
        // adapter, and setDelegate makes the new one the delegate mLiveRoom reports to.
        mLiveRoomListener.setCallback(mLiveRoomListenCallback);
        TRTCLiveRoomDelegate liveRoomListener = mLiveRoomListener.getListener();
        mLiveRoom.setDelegate(liveRoomListener);

        JSONObject resultObj = new JSONObject();
        resultObj.put("status", true);
        // The first message on this callback is {status:true}. invokeAndKeepAlive keeps the same
        // callback usable, so later room events arrive on it too.
        mLiveRoomListenCallback.invokeAndKeepAlive(resultObj);
    }

    /**
     * 销毁视频直播监听回调
     * @param param    视频直播初始化参数
     * @param callback 开通回调
     * */
    @JSMethod(uiThread = false)
    public void removeLiveRoomListener(JSONObject param, JSCallback callback) {
        // Dropping the stored callback keeps later code from invoking it.
        if (mLiveRoomListenCallback != null) {
            mLiveRoomListenCallback = null;
        }

        // With the delegate cleared, room events no longer reach the adapter. The caller's own
        // callback then gets a one-shot success.
        mLiveRoom.setDelegate(null);
        mLiveRoomListener = null;

        this.callbackSucc(callback);
    }

    /**
     * Runs on the UI thread because it changes the activity window's flags.
     */
    @JSMethod(uiThread = true)
    public void destroy(JSONObject params, JSCallback callback) {
        Activity context = (Activity) getContext();
        // Removes the keep-screen-on flag that startCameraPreview and startScreenCapture add.
        context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Tears down the shared room. mLiveRoom is nulled here, so every later room call needs
        // init first.
        TRTCLiveRoom.destroySharedInstance();
        this.mLiveRoom = null;
        this.callbackSucc(callback);
    }

    /**
     * 登录直播间系统
     *
     * @param param    直播间房间参数
     * @param callback 回调方法
     */
    @JSMethod(uiThread = false)
    public void login(JSONObject param, final JSCallback callback) {
        // 检查参数
        if (!param.containsKey("sdkAppId") || !param.containsKey("userId")) {
            // The message lists userSig, but only sdkAppId and userId are checked here. userSig is
            // resolved below because it may be fetched.
            this.callbackParam(callback, "sdkAppId、userId和userSig参数为必填");
            return;
        }

        // 解析参数
        int sdkAppId = param.getIntValue("sdkAppId");
        String userId = param.getString("userId");
        String userSig;
        // Order of resolution: an explicit userSig wins. Without one and with isAuth false, the
        // call ends with a parameter error. Otherwise a userSig is fetched for this userId.
        if (param.containsKey("userSig")) {
            userSig = param.getString("userSig");
        } else if (!this.isAuth) {
            this.callbackParam(callback, "userSig参数为必填");
            return;
        } else {
            // Default path for fetching the userSig. An authPath key in the login params overrides
            // it.
            String authPath = "/app/impro/getusersig";
            if (param.containsKey("authPath")) {
                authPath = param.getString("authPath");
            }

            // getUserSig returns its value directly, so login waits for it before calling the SDK.
            userSig = RYIMProUtils.getInstance().getUserSig(authPath, userId);
        }

        Boolean useCDNFirst = false;
        String cdnPlayDomain = null;
        // config is optional. Without it, useCDNFirst is false and cdnPlayDomain is null. Example:
        // {config:{useCDNFirst:true}} gives true and a null domain.
        JSONObject config = param.getJSONObject("config");
        if (param.containsKey("config")) {
            useCDNFirst = config.getBooleanValue("useCDNFirst");
            cdnPlayDomain = config.getString("cdnPlayDomain");
        }

        TRTCLiveRoomDef.TRTCLiveRoomConfig trtcLiveRoomConfig = new TRTCLiveRoomDef.TRTCLiveRoomConfig(useCDNFirst, cdnPlayDomain);
        // The JS callback is answered only from the SDK's callback. Code 0 becomes {status:true};
        // any other code becomes {code, msg} with the SDK's own code and text.
        this.mLiveRoom.login(sdkAppId, userId, userSig, trtcLiveRoomConfig, new TRTCLiveRoomCallback.ActionCallback() {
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

    /**
     * 退出直播间系统
     *
     * @param param    直播间房间参数
     * @param callback 回调方法
     */
    @JSMethod(uiThread = false)
    public void logout(JSONObject param, final JSCallback callback) {
        // No params are read. The reply waits for the SDK's logout result and maps it the same way
        // as login.
        this.mLiveRoom.logout(new TRTCLiveRoomCallback.ActionCallback() {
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

    /**
     * 设置用户自定义昵称和头像
     *
     * @param param    用户参数
     * @param callback 用户回调
     */
    @JSMethod(uiThread = false)
    public void setSelfProfile(JSONObject param, final JSCallback callback) {
        // 检查参数
        if (!param.containsKey("userName") && !param.containsKey("avatarUrl")) {
            // One of the two keys is enough. The absent one is passed to the SDK as null.
            this.callbackParam(callback, "userName和avatarUrl参数其中一个为必填");
            return;
        }

        // 解析参数
        String userName = null;
        if (param.containsKey("userName")) {
            userName = param.getString("userName");
        }

        String avatarUrl = null;
        if (param.containsKey("avatarUrl")) {
            avatarUrl = param.getString("avatarUrl");
        }

        // The profile result is mapped as code 0 to success and anything else to {code, msg}.
        this.mLiveRoom.setSelfProfile(userName, avatarUrl, new TRTCLiveRoomCallback.ActionCallback() {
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

    /**
     * 创建直播间
     * <p>
     * 主播账号调用此接口创建房间。
     *
     * @param param    直播房间参数
     * @param callback 回调方法
     */
    @JSMethod(uiThread = false)
    public void createRoom(JSONObject param, final JSCallback callback) {
        // 检查参数
        if (!param.containsKey("roomId") || !param.containsKey("roomName") || !param.containsKey("coverUrl")) {
            // All three keys must be present; a missing one ends the call before any SDK work.
            this.callbackParam(callback, "roomId、roomName和coverUrl参数为必填");
            return;
        }

        // 解析参数
        int roomId = param.getIntValue("roomId");
        String roomName = param.getString("roomName");
        String coverUrl = param.getString("coverUrl");

        // Only roomName and coverUrl are filled in. The other fields of TRTCCreateRoomParam keep
        // the defaults its constructor gives them.
        TRTCLiveRoomDef.TRTCCreateRoomParam trtcCreateRoomParam = new TRTCLiveRoomDef.TRTCCreateRoomParam();
        trtcCreateRoomParam.roomName = roomName;
        trtcCreateRoomParam.coverUrl = coverUrl;
        // roomId comes from getIntValue, so a numeric string such as "1001" is parsed to 1001
        // before it reaches createRoom.
        this.mLiveRoom.createRoom(roomId, trtcCreateRoomParam, new TRTCLiveRoomCallback.ActionCallback() {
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

    /**
     * 销毁直播间
     * <p>
     * 房主调用此接口销毁创建的直播间
     *
     * @param param    直播房间参数
     * @param callback 回调方法
     */
    @JSMethod(uiThread = false)
    public void destroyRoom(JSONObject param, final JSCallback callback) {
        // Takes no params. The result of destroying the room reaches JS through the same
        // success/failure mapping.
        this.mLiveRoom.destroyRoom(new TRTCLiveRoomCallback.ActionCallback() {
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

    /**
     * 进入直播间
     *
     * @param param    直播房间参数
     * @param callback 回调方法
     */
    @JSMethod(uiThread = false)
    public void enterRoom(JSONObject param, final JSCallback callback) {
        // 检查参数
        if (!param.containsKey("roomId")) {
            // roomId is the only input. The room to enter is chosen entirely by it.
            this.callbackParam(callback, "roomId参数为必填");
            return;
        }

        // 解析参数
        int roomId = param.getIntValue("roomId");
        // The reply waits for the SDK's enter result, so JS should not start playback before
        // success arrives.
        this.mLiveRoom.enterRoom(roomId, new TRTCLiveRoomCallback.ActionCallback() {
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

    /**
     * 退出直播间
     *
     * @param param    直播房间参数
     * @param callback 回调方法
     */
    @JSMethod(uiThread = false)
    public void exitRoom(JSONObject param, final JSCallback callback) {
        // Takes no params. The reply follows the SDK's exit result.
        this.mLiveRoom.exitRoom(new TRTCLiveRoomCallback.ActionCallback() {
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

    /**
     * 获取直播间信息列表
     *
     * @param param    直播房间参数
     * @param callback 回调方法
     */
    @JSMethod(uiThread = false)
    public void getRoomInfos(JSONObject param, final JSCallback callback) {
        // 检查参数
        if (!param.containsKey("roomIdList")) {
            this.callbackParam(callback, "roomIdList参数为必填");
            return;
        }

        // 解析参数
        JSONArray roomIdList = param.getJSONArray("roomIdList");
        List<Integer> roomIds = new ArrayList<>();
        for (int i = 0; i < roomIdList.size(); i++) {
            roomIds.add(roomIdList.getInteger(i).intValue());
        }

        this.mLiveRoom.getRoomInfos(roomIds, new TRTCLiveRoomCallback.RoomInfoCallback() {
            @Override
            public void onCallback(int code, String msg, List<TRTCLiveRoomDef.TRTCLiveRoomInfo> list) {
                if (code == 0) {
                    // dataModel turns the SDK's info list into JSON. The reply is {status:true,
                    // roomList} through invoke, so this callback gets one message only.
                    JSONArray roomList = dataModel.jsLiveRoomInfoList(list);
                    JSONObject res = new JSONObject();
                    res.put("status", true);
                    res.put("roomList", roomList);
                    callback.invoke(res);
                } else {
                    callbackFail(callback, code, msg);
                }
            }
        });
    }

    /**
     * 获取主播列表
     *
     * @param param    直播房间参数
     * @param callback 回调方法
     */
    @JSMethod(uiThread = false)
    public void getAnchorList(JSONObject param, final JSCallback callback) {
        // Anchors come back through the SDK callback, are converted by dataModel, and are sent as
        // {status:true, userList}.
        this.mLiveRoom.getAnchorList(new TRTCLiveRoomCallback.UserListCallback() {
            @Override
            public void onCallback(int code, String msg, List<TRTCLiveRoomDef.TRTCLiveUserInfo> list) {
                if (code == 0) {
                    // 输出信息列表
                    JSONArray userList = dataModel.jsLiveUserInfoList(list);
                    JSONObject res = new JSONObject();
                    res.put("status", true);
                    res.put("userList", userList);
                    callback.invoke(res);
                } else {
                    callbackFail(callback, code, msg);
                }
            }
        });
    }

    /**
     * 获取观众列表
     *
     * @param param    直播房间参数
     * @param callback 回调方法
     */
    @JSMethod(uiThread = false)
    public void getAudienceList(JSONObject param, final JSCallback callback) {
        // Uses the same reply shape as getAnchorList, so the JS side can parse both lists the same
        // way.
        this.mLiveRoom.getAudienceList(new TRTCLiveRoomCallback.UserListCallback() {
            @Override
            public void onCallback(int code, String msg, List<TRTCLiveRoomDef.TRTCLiveUserInfo> list) {
                if (code == 0) {
                    // 输出信息列表
                    JSONArray userList = dataModel.jsLiveUserInfoList(list);
                    JSONObject res = new JSONObject();
                    res.put("status", true);
                    res.put("userList", userList);
                    callback.invoke(res);
                } else {
                    callbackFail(callback, code, msg);
                }
            }
        });
    }

    /**
     * 启动摄像头预览
     * <p>
     * 主播调用此接口打开设备摄像头，承载画面的View会被插入View树中。
     *
     * @param param    直播间信息
     * @param callback 信息回调
     */
    @JSMethod(uiThread = true)
    public void startCameraPreview(JSONObject param, final JSCallback callback) {
        // 检查参数
        if (!param.containsKey("rect")) {
            // Only rect is required. The camera choice falls back as described below.
            this.callbackParam(callback, "rect参数为必填");
            return;
        }

        // 解析参数
        Boolean isFront = param.getBooleanValue("isFront");
        // isFront here picks the camera. A missing key reads as false from getBooleanValue.
        JSONObject rect = param.getJSONObject("rect");
        // All four rect values are dip and are converted one by one. Example at 480 dpi: {x:10,
        // y:20, w:100, h:150} gives margins 30 and 60 and a 300 by 450 pixel view.
        int x = this.dipToPix(rect.getIntValue("x"));
        int y = this.dipToPix(rect.getIntValue("y"));
        int w = this.dipToPix(rect.getIntValue("w"));
        int h = this.dipToPix(rect.getIntValue("h"));

        // 定义布局参数
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
        // Right and bottom margins are 0, so the view's extent comes from its width and height
        // alone.
        params.setMargins(x, y, 0, 0);

        // 将视图视图添加到目标容器中
        mLocalView = new TXCloudVideoView(getContext());
        // Each call adds a fresh view, and that view becomes mLocalView.
        mContainer.addView(mLocalView, params);

        // 设置屏幕常亮
        Activity context = (Activity) getContext();
        // Keeps the screen on while previewing. destroy clears this flag.
        context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The preview is bound to mLocalView, which is already in the view tree. The reply waits
        // for the SDK's result.
        this.mLiveRoom.startCameraPreview(isFront, mLocalView, new TRTCLiveRoomCallback.ActionCallback() {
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

    /**
     * 更新本地画面预览布局参数
     *
     * @param param    视图参数
     * @param callback 预览回调
     */
    @JSMethod(uiThread = true)
    public void updateLocalView(JSONObject param, final JSCallback callback) {
        // Gated on isAuth, so it answers code 110 unless server auth succeeded in init.
        if (!this.isAuth) {
            this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        // mLocalView must have been created by startCameraPreview first.
        if (mLocalView == null) {
            this.callbackFail(callback, "本地画面未开启");
            return;
        }

        // rect is optional. Without it, only the stacking order can change on this call.
        if (param.containsKey("rect")) {
            JSONObject rect = param.getJSONObject("rect");
            int x = this.dipToPix(rect.getIntValue("x"));
            int y = this.dipToPix(rect.getIntValue("y"));
            int w = this.dipToPix(rect.getIntValue("w"));
            int h = this.dipToPix(rect.getIntValue("h"));

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
            params.setMargins(x, y, 0, 0);
            // Only its size and position change here; the video binding stays the same.
            mLocalView.setLayoutParams(params);
        }

        // isFront here means stacking order within the container, not the camera as in
        // startCameraPreview. It is false when absent.
        Boolean isFront = false;
        if (param.containsKey("isFront")) {
            isFront = param.getBooleanValue("isFront");
        }
        if (isFront) {
            // bringToFront moves the child to the top of the container's order. requestLayout and
            // invalidate make the container lay out and redraw in that order.
            mLocalView.bringToFront();
            mContainer.requestLayout();
            mContainer.invalidate();
        }

        // Success is reported straight away. No SDK call is made here, so there is nothing
        // asynchronous to wait for.
        this.callbackSucc(callback);
    }

    /**
     * 停止摄像头预览
     * <p>
     * 主播调用此接口关闭设备摄像头，本地视频的预览界面会被移除。
     *
     * @param param    直播间信息
     * @param callback 信息回调
     */
    @JSMethod(uiThread = true)
    public void stopCameraPreview(JSONObject param, final JSCallback callback) {
        // 移除视图
        mContainer.removeView(mLocalView);
        // The view is taken out of the tree before the SDK stops capture. The reply is a direct
        // success that does not wait for the SDK.
        this.mLiveRoom.stopCameraPreview();
        this.callbackSucc(callback);
    }

    /**
     * 开始推流
     *
     * @param param    流参数
     * @param callback 直播推流回调
     */
    @JSMethod(uiThread = false)
    public void startPublish(JSONObject param, final JSCallback callback) {
        // 检查输入参数
        if (!param.containsKey("streamId")) {
            // streamId is the only input and is passed to the SDK unchanged.
            this.callbackParam(callback, "streamId参数为必填");
            return;
        }

        // 解析输入参数
        String streamId = param.getString("streamId");
        // Publishing is confirmed only through the SDK callback, mapped as code 0 to success and
        // anything else to {code, msg}.
        this.mLiveRoom.startPublish(streamId, new TRTCLiveRoomCallback.ActionCallback() {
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

    /**
     * 停止推流
     *
     * @param param    流参数
     * @param callback 直播推流回调
     */
    @JSMethod(uiThread = false)
    public void stopPublish(JSONObject param, final JSCallback callback) {
        // Takes no params. The reply follows the SDK's stop result.
        this.mLiveRoom.stopPublish(new TRTCLiveRoomCallback.ActionCallback() {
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

    /**
     * 启动远端预览并生成View
     * <p>
     * 用户需要调用此方法才能看到远程用户的视频预览画面
     *
     * @param param    信息参数
     * @param callback 视频回调
     */
    @JSMethod(uiThread = true)
    public void startPlay(JSONObject param, final JSCallback callback) {
        // 检查参数
        if (!param.containsKey("userId") || !param.containsKey("rect")) {
            // Both keys are required because the view is keyed by userId and placed by rect.
            this.callbackParam(callback, "userId和rect参数为必填");
            return;
        }

        // 输入参数
        String userId = param.getString("userId");

        // 解析参数
        JSONObject rect = param.getJSONObject("rect");
        // Same dip conversion as the local preview. At 320 dpi, a w of 90 becomes 180 pixels.
        int x = this.dipToPix(rect.getIntValue("x"));
        int y = this.dipToPix(rect.getIntValue("y"));
        int w = this.dipToPix(rect.getIntValue("w"));
        int h = this.dipToPix(rect.getIntValue("h"));

        // 定义布局参数
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
        // Placed by left and top margins only, like the local preview.
        params.setMargins(x, y, 0, 0);

        // 将视图视图添加到目标容器中
        TXCloudVideoView remoteView = new TXCloudVideoView(getContext());

        // 添加到视图列表
        mRemoteViewList.put(userId, remoteView);
        // The view goes into the map and the tree before playback starts. updateRemoteView and
        // stopPlay can therefore find it even before the SDK answers.
        mContainer.addView(remoteView, params);
        // The remote stream renders into the view just added. The reply follows the SDK's result.
        this.mLiveRoom.startPlay(userId, remoteView, new TRTCLiveRoomCallback.ActionCallback() {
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

    /**
     * 更新远端画面预览布局参数
     *
     * @param param    视图参数
     * @param callback 预览回调
     */
    @JSMethod(uiThread = true)
    public void updateRemoteView(JSONObject param, final JSCallback callback) {
        // Gated on isAuth like updateLocalView.
        if (!this.isAuth) {
            this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }

        // userId selects which remote view to change.
        if (!param.containsKey("userId")) {
            this.callbackParam(callback, "userId参数为必填");
            return;
        }

        // 输入的参数
        String userId = param.getString("userId");
        // The view is looked up by the userId given to startPlay. A userId with no prior startPlay,
        // or after stopPlay, has none and answers a failure.
        TXCloudVideoView remoteView = this.mRemoteViewList.get(userId);
        if (remoteView == null) {
            this.callbackFail(callback, "该用户的远程画面未开启");
            return;
        }

        // rect is optional. When present, new margins and size replace the view's layout params,
        // but its video binding stays the same.
        if (param.containsKey("rect")) {
            JSONObject rect = param.getJSONObject("rect");
            int x = this.dipToPix(rect.getIntValue("x"));
            int y = this.dipToPix(rect.getIntValue("y"));
            int w = this.dipToPix(rect.getIntValue("w"));
            int h = this.dipToPix(rect.getIntValue("h"));

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
            params.setMargins(x, y, 0, 0);
            remoteView.setLayoutParams(params);
        }

        // As in updateLocalView, isFront controls stacking order and defaults to false.
        Boolean isFront = false;
        if (param.containsKey("isFront")) {
            isFront = param.getBooleanValue("isFront");
        }
        if (isFront) {
            // Brings this user's view above the other children, including the local preview, then
            // relayouts and redraws the container.
            remoteView.bringToFront();
            mContainer.requestLayout();
            mContainer.invalidate();
        }

        this.callbackSucc(callback);
    }

    /**
     * 停止远端预览并移除View
     * <p>
     * 开发者需要配合startPlay一起使用
     *
     * @param param    信息参数
     * @param callback 视频回调
     */
    @JSMethod(uiThread = true)
    public void stopPlay(JSONObject param, final JSCallback callback) {
        if (!param.containsKey("userId")) {
            this.callbackParam(callback, "userId参数为必填");
            return;
        }

        // 输入的参数
        String userId = param.getString("userId");
        // Looks up the view startPlay stored under this userId.
        TXCloudVideoView remoteView = this.mRemoteViewList.get(userId);

        // 移除远端
        mContainer.removeView(remoteView);
        // The view and the map entry are removed before the SDK stop call, so the view is gone
        // whatever code the callback reports later.
        this.mRemoteViewList.remove(userId);

        // 停止远端预览
        this.mLiveRoom.stopPlay(userId, new TRTCLiveRoomCallback.ActionCallback() {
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

    /**
     * 设置连麦监听回调
     *
     * @param param    视频直播初始化参数
     * @param callback 开通回调
     */
    @JSMethod(uiThread = false)
    public void setLinkMicListener(JSONObject param, JSCallback callback) {
        // Stored so requestJoinAnchor can send its later outcome here.
        this.mLinkMicListenCallback = callback;
        JSONObject resultObj = new JSONObject();
        resultObj.put("status", true);
        // Sends {status:true} first and keeps the callback alive for the outcome events.
        mLinkMicListenCallback.invokeAndKeepAlive(resultObj);
    }

    /**
     * 销毁连麦监听回调
     * @param param    视频直播初始化参数
     * @param callback 开通回调
     * */
    @JSMethod(uiThread = false)
    public void removeLinkMicListener(JSONObject param, JSCallback callback) {
        // After this, requestJoinAnchor outcomes that arrive are dropped.
        if (mLinkMicListenCallback != null) {
            mLinkMicListenCallback = null;
        }

        this.callbackSucc(callback);
    }

    /**
     * 发起连麦请求
     *
     * @param param    连麦请求参数
     * @param callback 开通回调
     */
    @JSMethod(uiThread = false)
    public void requestJoinAnchor(JSONObject param, final JSCallback callback) {
        // 检查参数
        if (!param.containsKey("reason")) {
            // reason is required; timeout is optional.
            this.callbackParam(callback, "reason参数为必填");
            return;
        }

        // 解析参数
        String reason = param.getString("reason");
        // timeout is 0 when absent and is passed to the SDK as is.
        int timeout = 0;
        if (param.containsKey("timeout")) {
            timeout = param.getIntValue("timeout");
        }

        // Two replies come from one call. The caller gets an immediate success, which means only
        // that the request was sent. The SDK's answer goes later to mLinkMicListenCallback as
        // {eventType:"onSuccess" or "onFailure", reason: msg}.
        this.mLiveRoom.requestJoinAnchor(reason, timeout, new TRTCLiveRoomCallback.ActionCallback() {
            @Override
            public void onCallback(int code, String msg) {
                // Without a link-mic listener, the outcome is dropped rather than sent to the
                // one-shot callback.
                if (mLinkMicListenCallback == null) return;
                if (code == 0) {
                    JSONObject res = new JSONObject();
                    res.put("eventType", "onSuccess");
                    res.put("reason", msg);
                    mLinkMicListenCallback.invokeAndKeepAlive(res);
                } else {
                    JSONObject res = new JSONObject();
                    res.put("eventType", "onFailure");
                    res.put("reason", msg);
                    mLinkMicListenCallback.invokeAndKeepAlive(res);
                }
            }
        });
        this.callbackSucc(callback);
    }

    /**
     * 主播回复连麦请求
     *
     * @param param    连麦请求参数
     * @param callback 开通回调
     */
    @JSMethod(uiThread = false)
    public void responseJoinAnchor(JSONObject param, final JSCallback callback) {
        // 检查参数
        if (!param.containsKey("userId") || !param.containsKey("isAgree") || !param.containsKey("reason")) {
            // All three keys must be present, so the answer is never defaulted.
            this.callbackParam(callback, "userId、isAgree和reason参数为必填");
            return;
        }

        // 解析参数
        String userId = param.getString("userId");
        Boolean isAgree = param.getBooleanValue("isAgree");
        String reason = param.getString("reason");

        // The SDK method takes no callback here. The success reply means only that the answer was
        // handed to the room.
        this.mLiveRoom.responseJoinAnchor(userId, isAgree, reason);
        this.callbackSucc(callback);
    }

    /**
     * 主播踢出连麦观众
     *
     * @param param    连麦请求参数
     * @param callback 开通回调
     */
    @JSMethod(uiThread = false)
    public void kickoutJoinAnchor(JSONObject param, final JSCallback callback) {
        // 检查参数
        if (!param.containsKey("userId")) {
            // userId names the audience member to remove from the link.
            this.callbackParam(callback, "userId参数为必填");
            return;
        }

        // 解析参数
        String userId = param.getString("userId");
        // The reply waits for the SDK's kick result.
        this.mLiveRoom.kickoutJoinAnchor(userId, new TRTCLiveRoomCallback.ActionCallback() {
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

    /**
     * 设置PK监听回调
     *
     * @param param    视频直播初始化参数
     * @param callback 开通回调
     */
    @JSMethod(uiThread = false)
    public void setRoomPKListener(JSONObject param, JSCallback callback) {
        // Stored so requestRoomPK can send its later outcome here.
        this.mRoomPKListenCallback = callback;
        JSONObject resultObj = new JSONObject();
        resultObj.put("status", true);
        // Sends {status:true} first and keeps the callback alive for the outcome events.
        mRoomPKListenCallback.invokeAndKeepAlive(resultObj);
    }

    /**
     * 移除PK监听回调
     * @param param    视频直播初始化参数
     * @param callback 开通回调
     * */
    @JSMethod(uiThread = false)
    public void removeRoomPKListener(JSONObject param, JSCallback callback) {
        // After this, requestRoomPK outcomes that arrive are dropped.
        if (mRoomPKListenCallback != null) {
            mRoomPKListenCallback = null;
        }

        this.callbackSucc(callback);
    }


    /**
     * 房主发起多主播跨房连麦（即 PK ）
     *
     * @param param    多主播跨房连麦请求参数
     * @param callback 开通回调
     */
    @JSMethod(uiThread = false)
    public void requestRoomPK(JSONObject param, final JSCallback callback) {
        // 检查参数
        if (!param.containsKey("roomId") || !param.containsKey("userId")) {
            // roomId and userId identify the other anchor's room and account. timeout is optional.
            this.callbackParam(callback, "roomId和userId参数为必填");
            return;
        }

        // 解析参数
        int roomId = param.getIntValue("roomId");
        String userId = param.getString("userId");
        // timeout defaults to 0 and is passed through unchanged.
        int timeout = 0;
        if (param.containsKey("timeout")) {
            timeout = param.getIntValue("timeout");
        }

        // Works like requestJoinAnchor: the caller gets success at once, and the SDK's answer goes
        // to mRoomPKListenCallback with eventType and reason.
        this.mLiveRoom.requestRoomPK(roomId, userId, timeout, new TRTCLiveRoomCallback.ActionCallback() {
            @Override
            public void onCallback(int code, String msg) {
                // Without a PK listener, the outcome is dropped.
                if (mRoomPKListenCallback == null) return;
                if (code == 0) {
                    JSONObject res = new JSONObject();
                    res.put("eventType", "onSuccess");
                    res.put("reason", msg);
                    mRoomPKListenCallback.invokeAndKeepAlive(res);
                } else {
                    JSONObject res = new JSONObject();
                    res.put("eventType", "onFailure");
                    res.put("reason", msg);
                    mRoomPKListenCallback.invokeAndKeepAlive(res);
                }
            }
        });

        // This success covers only the sending of the request, not its acceptance.
        this.callbackSucc(callback);
    }

    /**
     * 房主回复多主播跨房连麦（即 PK ）
     *
     * @param param    多主播跨房连麦请求参数
     * @param callback 开通回调
     */
    @JSMethod(uiThread = false)
    public void responseRoomPK(JSONObject param, final JSCallback callback) {
        // 检查参数
        if (!param.containsKey("userId") || !param.containsKey("reason")) {
            // isAgree is not in the required list here, unlike responseJoinAnchor.
            this.callbackParam(callback, "userId和reason参数为必填");
            return;
        }

        // 解析参数
        String userId = param.getString("userId");
        // A missing isAgree reads as false, so the PK request is declined.
        Boolean isAgree = param.getBooleanValue("isAgree");
        String reason = param.getString("reason");

        // No SDK callback exists for this answer, so the reply that follows is a direct success.
        this.mLiveRoom.responseRoomPK(userId, isAgree, reason);
        this.callbackSucc(callback);
    }

    /**
     * 房主退出多主播跨房连麦
     *
     * @param param    多主播跨房连麦请求参数
     * @param callback 开通回调
     */
    @JSMethod(uiThread = false)
    public void quitRoomPK(JSONObject param, final JSCallback callback) {
        // The reply waits for the SDK's quit result.
        this.mLiveRoom.quitRoomPK(new TRTCLiveRoomCallback.ActionCallback() {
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

    /**
     * 切换前后摄像头
     *
     * @param param    视频直播参数
     * @param callback 预览回调
     */
    @JSMethod(uiThread = false)
    public void switchCamera(JSONObject param, final JSCallback callback) {
        // Toggles the camera. The reply does not say which camera is now active.
        this.mLiveRoom.switchCamera();
        this.callbackSucc(callback);
    }

    /**
     * 设置视频帧的镜像效果
     *
     * @param param    视频直播参数
     * @param callback 预览回调
     */
    @JSMethod(uiThread = false)
    public void setMirror(JSONObject param, final JSCallback callback) {
        // A missing isMirror reads as false.
        Boolean isMirror = param.getBooleanValue("isMirror");
        this.mLiveRoom.setMirror(isMirror);
        this.callbackSucc(callback);
    }

    /**
     * 静音 / 启用本地的声音采集和上行
     *
     * @param param    视频直播参数
     * @param callback 预览回调
     */
    @JSMethod(uiThread = false)
    public void muteLocalAudio(JSONObject param, final JSCallback callback) {
        // A missing isMute reads as false, which turns local audio capture back on.
        Boolean isMute = param.getBooleanValue("isMute");
        this.mLiveRoom.muteLocalAudio(isMute);
        this.callbackSucc(callback);
    }

    /**
     * 静音 / 取消静音指定的远端用户的声音
     *
     * @param param    视频直播参数
     * @param callback 预览回调
     */
    @JSMethod(uiThread = false)
    public void muteRemoteAudio(JSONObject param, final JSCallback callback) {
        // 检查参数
        if (!param.containsKey("userId")) {
            // userId is required. A missing isMute reads as false and unmutes that user.
            this.callbackParam(callback, "userId参数为必填");
            return;
        }

        // 解析用户名
        String userId = param.getString("userId");
        Boolean isMute = param.getBooleanValue("isMute");

        this.mLiveRoom.muteRemoteAudio(userId, isMute);
        this.callbackSucc(callback);
    }

    /**
     * 静音 / 取消静音所有用户的声音
     *
     * @param param    视频直播参数
     * @param callback 预览回调
     */
    @JSMethod(uiThread = false)
    public void muteAllRemoteAudio(JSONObject param, final JSCallback callback) {
        // Applies to every remote user at once. A missing isMute reads as false.
        Boolean isMute = param.getBooleanValue("isMute");
        this.mLiveRoom.muteAllRemoteAudio(isMute);
        this.callbackSucc(callback);
    }

    /**
     * 启用或禁用耳返
     *
     * @param param    视频直播参数
     * @param callback 预览回调
     */
    @JSMethod(uiThread = false)
    public void enableVoiceEarMonitor(JSONObject param, JSCallback callback) {
        // Gated on isAuth like the other audio-effect methods.
        if (!this.isAuth) {
            this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }

        // A missing enable reads as false and turns ear monitoring off.
        boolean enable = param.getBooleanValue("enable");
        this.mAudioEffectManager.enableVoiceEarMonitor(enable);
        this.callbackSucc(callback);
    }

    /**
     * 设置耳返音量
     *
     * @param param    视频直播参数
     * @param callback 预览回调
     */
    @JSMethod(uiThread = false)
    public void setVoiceEarMonitorVolume(JSONObject param, JSCallback callback) {
        if (!this.isAuth) {
            this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }

        if (!param.containsKey("volume")) {
            this.callbackParam(callback, "volume参数为必填");
            return;
        }

        // The volume is passed unchanged; no clamping happens in this method.
        int volume = param.getIntValue("volume");
        this.mAudioEffectManager.setVoiceEarMonitorVolume(volume);
        this.callbackSucc(callback);
    }

    /**
     * 设置人声混响效果
     *
     * @param param    视频直播参数
     * @param callback 预览回调
     */
    @JSMethod(uiThread = false)
    public void setVoiceReverbType(JSONObject param, JSCallback callback) {
        if (!this.isAuth) {
            this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }

        if (!param.containsKey("mode")) {
            this.callbackParam(callback, "mode参数为必填");
            return;
        }

        int mode = param.getIntValue("mode");
        // dataModel maps the JS integer mode to the SDK's reverb enum. The mapping is defined
        // there, not here.
        TXAudioEffectManager.TXVoiceReverbType type = this.dataModel.hyVoiceReverbType(mode);
        this.mAudioEffectManager.setVoiceReverbType(type);
        this.callbackSucc(callback);
    }

    /**
     * 设置人声的声音风格
     *
     * @param param    视频直播参数
     * @param callback 预览回调
     */
    @JSMethod(uiThread = false)
    public void setVoiceChangerType(JSONObject param, JSCallback callback) {
        if (!this.isAuth) {
            this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (!param.containsKey("mode")) {
            this.callbackParam(callback, "mode参数为必填");
            return;
        }

        int mode = param.getIntValue("mode");
        // dataModel maps the JS integer mode to the SDK's voice-changer enum.
        TXAudioEffectManager.TXVoiceChangerType type = this.dataModel.hyVoiceChangeType(mode);
        this.mAudioEffectManager.setVoiceChangerType(type);

        this.callbackSucc(callback);
    }

    /**
     * 设置麦克风的音量大小
     *
     * @param param    视频直播参数
     * @param callback 预览回调
     */
    @JSMethod(uiThread = false)
    public void setVoiceCaptureVolume(JSONObject param, JSCallback callback) {
        if (!this.isAuth) {
            this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }

        if (!param.containsKey("volume")) {
            this.callbackParam(callback, "volume参数为必填");
            return;
        }

        // The microphone volume is passed unchanged.
        int volume = param.getIntValue("volume");
        this.mAudioEffectManager.setVoiceCaptureVolume(volume);
        this.callbackSucc(callback);
    }

    /**
     * 音乐播放进度的监听器
     *
     * @param param    音乐参数
     * @param callback 预览回调
     */
    @JSMethod(uiThread = false)
    public void setMusicListener(JSONObject param, JSCallback callback) {
        if (!this.isAuth) {
            this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }

        // 检查参数
        if (!param.containsKey("id")) {
            this.callbackParam(callback, "id参数为必填");
            return;
        }

        // Replaces the shared music callback. Observers already registered for other ids now
        // report here as well.
        this.mMusicListenCallback = callback;
        int id = param.getIntValue("id");
        // The observer is keyed by id in the manager. Each event reports the captured id, not the
        // musicId argument.
        this.mAudioEffectManager.setMusicObserver(id, new TXAudioEffectManager.TXMusicPlayObserver() {
            @Override
            public void onStart(int musicId, int errCode) {
                // Each handler checks the shared field, so events that arrive after
                // removeMusicListener are dropped.
                if (mMusicListenCallback == null) return;
                JSONObject res = new JSONObject();
                res.put("eventType", "onStart");
                res.put("id", id);
                res.put("errCode", errCode);
                mMusicListenCallback.invokeAndKeepAlive(res);
            }

            @Override
            public void onPlayProgress(int musicId, long curPtsMs, long durationMs) {
                if (mMusicListenCallback == null) return;
                JSONObject res = new JSONObject();
                // Example: at 1500 ms into a 60000 ms track, the JS side gets
                // {eventType:"onProgress", id, progressMs:1500, durationMs:60000}.
                res.put("eventType", "onProgress");
                res.put("id", id);
                res.put("progressMs", curPtsMs);
                res.put("durationMs", durationMs);
                mMusicListenCallback.invokeAndKeepAlive(res);
            }

            @Override
            public void onComplete(int musicId, int errCode) {
                if (mMusicListenCallback == null) return;
                JSONObject res = new JSONObject();
                res.put("eventType", "onComplete");
                res.put("id", id);
                res.put("errCode", errCode);
                mMusicListenCallback.invokeAndKeepAlive(res);
            }
        });

        JSONObject res = new JSONObject();
        res.put("status", true);
        // The first message on the kept callback is {status:true}, before any playback events.
        mMusicListenCallback.invokeAndKeepAlive(res);
    }

    /**
     * 移除音乐播放进度的监听器
     *
     * @param param    音乐参数
     * @param callback 预览回调
     */
    @JSMethod(uiThread = false)
    public void removeMusicListener(JSONObject param, JSCallback callback) {
        if (!this.isAuth) {
            this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }

        // 检查参数
        if (!param.containsKey("id")) {
            this.callbackParam(callback, "id参数为必填");
            return;
        }

        int id = param.getIntValue("id");
        // Clears the observer for this id only.
        this.mAudioEffectManager.setMusicObserver(id, null);
        // The shared callback is also nulled, so observers still registered under other ids stop
        // forwarding as well.
        if (mMusicListenCallback != null) {
            mMusicListenCallback = null;
        }

        this.callbackSucc(callback);
    }

    /**
     * 开始播放背景音乐
     *
     * @param param    音乐参数
     * @param callback 预览回调
     */
    @JSMethod(uiThread = false)
    public void startPlayMusic(JSONObject param, JSCallback callback) {
        if (!this.isAuth) {
            this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }

        if (!param.containsKey("id") || !param.containsKey("path")) {
            this.callbackParam(callback, "id和path为必填参数");
            return;
        }

        int id = param.getIntValue("id");
        String path = param.getString("path");

        // id and path build the base parameters. The optional keys below change only what they
        // name.
        TXAudioEffectManager.AudioMusicParam audioMusicParam = new TXAudioEffectManager.AudioMusicParam(id, path);
        // publish is true unless the params explicitly say otherwise.
        audioMusicParam.publish = true;
        if (param.containsKey("publish")) {
            audioMusicParam.publish = param.getBooleanValue("publish");
        }
        // isShortFile is read without a presence check, so it is false when absent.
        audioMusicParam.isShortFile = param.getBooleanValue("isShortFile");
        // loopCount, startTimeMS and endTimeMS are set only when present. Otherwise they keep
        // AudioMusicParam's own defaults.
        if (param.containsKey("loopCount")) {
            audioMusicParam.loopCount = param.getIntValue("loopCount");
        }

        if (param.containsKey("startTimeMS")) {
            audioMusicParam.startTimeMS = param.getLongValue("startTimeMS");
        }

        if (param.containsKey("endTimeMS")) {
            audioMusicParam.endTimeMS = param.getLongValue("endTimeMS");
        }

        // 启动
        Boolean status = this.mAudioEffectManager.startPlayMusic(audioMusicParam);
        // The SDK's boolean goes out as status. A false start gives {status:false} with no code
        // key.
        this.callbackSucc(callback, status);
    }

    /**
     * 停止播放背景音乐
     *
     * @param param    音乐参数
     * @param callback 预览回调
     */
    @JSMethod(uiThread = false)
    public void stopPlayMusic(JSONObject param, JSCallback callback) {
        if (!this.isAuth) {
            this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }

        if (!param.containsKey("id")) {
            this.callbackParam(callback, "id参数为必填");
            return;
        }

        int id = param.getIntValue("id");
        // Stops the music with this id. The reply does not say whether that id was playing.
        this.mAudioEffectManager.stopPlayMusic(id);
        this.callbackSucc(callback);
    }

    /**
     * 暂停播放背景音乐
     *
     * @param param    音乐参数
     * @param callback 预览回调
     */
    @JSMethod(uiThread = false)
    public void pausePlayMusic(JSONObject param, JSCallback callback) {
        if (!this.isAuth) {
            this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }

        if (!param.containsKey("id")) {
            this.callbackParam(callback, "id参数为必填");
            return;
        }

        int id = param.getIntValue("id");
        // Pauses the music with this id. The reply is a direct success.
        this.mAudioEffectManager.pausePlayMusic(id);
        this.callbackSucc(callback);
    }

    /**
     * 恢复播放背景音乐
     *
     * @param param    音乐参数
     * @param callback 预览回调
     */
    @JSMethod(uiThread = false)
    public void resumePlayMusic(JSONObject param, JSCallback callback) {
        // id is required and selects which music to resume.
        if (!param.containsKey("id")) {
            this.callbackParam(callback, "id参数为必填");
            return;
        }

        int id = param.getIntValue("id");
        this.mAudioEffectManager.resumePlayMusic(id);
        this.callbackSucc(callback);
    }

    /**
     * 设置背景音乐的远端音量大小
     *
     * @param param    音乐参数
     * @param callback 预览回调
     */
    @JSMethod(uiThread = false)
    public void setMusicPublishVolume(JSONObject param, JSCallback callback) {
        if (!this.isAuth) {
            this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }

        if (!param.containsKey("id") || !param.containsKey("volume")) {
            this.callbackParam(callback, "id和volume参数为必填");
            return;
        }

        // id and volume are both required integers, passed unchanged.
        int id = param.getIntValue("id");
        int volume = param.getIntValue("volume");
        this.mAudioEffectManager.setMusicPublishVolume(id, volume);
        this.callbackSucc(callback);
    }

    /**
     * 设置背景音乐的本地音量大小
     *
     * @param param    音乐参数
     * @param callback 预览回调
     */
    @JSMethod(uiThread = false)
    public void setMusicPlayoutVolume(JSONObject param, JSCallback callback) {
        if (!this.isAuth) {
            this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }

        if (!param.containsKey("id") || !param.containsKey("volume")) {
            this.callbackParam(callback, "id和volume参数为必填");
            return;
        }

        int id = param.getIntValue("id");
        int volume = param.getIntValue("volume");
        // Same inputs as setMusicPublishVolume, but sent to the local playout setter.
        this.mAudioEffectManager.setMusicPlayoutVolume(id, volume);
        this.callbackSucc(callback);
    }

    /**
     * 调整所有背景音乐的音量大小
     *
     * @param param    音乐参数
     * @param callback 预览回调
     */
    @JSMethod(uiThread = false)
    public void setAllMusicVolume(JSONObject param, JSCallback callback) {
        if (!this.isAuth) {
            this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }

        if (!param.containsKey("volume")) {
            this.callbackParam(callback, "volume参数为必填");
            return;
        }

        // One volume for all background music, passed unchanged.
        int volume = param.getIntValue("volume");
        this.mAudioEffectManager.setAllMusicVolume(volume);
        this.callbackSucc(callback);
    }

    /**
     * 设置背景音乐的音调
     *
     * @param param    音乐参数
     * @param callback 预览回调
     */
    @JSMethod(uiThread = false)
    public void setMusicPitch(JSONObject param, JSCallback callback) {
        if (!this.isAuth) {
            this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }

        if (!param.containsKey("id") || !param.containsKey("pitch")) {
            this.callbackParam(callback, "id和pitch参数为必填");
            return;
        }

        int id = param.getIntValue("id");
        // pitch is read as a float and passed unchanged.
        float pitch = param.getFloatValue("pitch");
        this.mAudioEffectManager.setMusicPitch(id, pitch);
        this.callbackSucc(callback);
    }

    /**
     * 设置背景音乐的变速效果
     *
     * @param param    音乐参数
     * @param callback 预览回调
     */
    @JSMethod(uiThread = false)
    public void setMusicSpeedRate(JSONObject param, JSCallback callback) {
        if (!this.isAuth) {
            this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }

        if (!param.containsKey("id") || !param.containsKey("speedRate")) {
            this.callbackParam(callback, "id和speedRate参数为必填");
            return;
        }

        int id = param.getIntValue("id");
        // speedRate is read as a float and passed unchanged.
        float speedRate = param.getFloatValue("speedRate");
        this.mAudioEffectManager.setMusicSpeedRate(id, speedRate);

        this.callbackSucc(callback);
    }

    /**
     * 获取音乐当前PTS
     *
     * @param param    音乐参数
     * @param callback 预览回调
     */
    @JSMethod(uiThread = false)
    public void getMusicCurrentPosInMS(JSONObject param, JSCallback callback) {
        if (!this.isAuth) {
            this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }

        if (!param.containsKey("id")) {
            this.callbackParam(callback, "id参数为必填");
            return;
        }

        int id = param.getIntValue("id");
        // A result of -1 is treated as failure below.
        long curPtsMs = this.mAudioEffectManager.getMusicCurrentPosInMS(id);

        // 获取失败
        if (curPtsMs == -1) {
            // This failure uses callbackParam, so it carries code 110.
            this.callbackParam(callback, "获取失败");
            return;
        }

        JSONObject res = new JSONObject();
        res.put("status", true);
        res.put("pos", curPtsMs);
        // Success returns the position as {status:true, pos} in one invoke.
        callback.invoke(res);
    }

    /**
     * 调整音乐当前PTS
     *
     * @param param    音乐参数
     * @param callback 预览回调
     */
    @JSMethod(uiThread = false)
    public void seekMusicToPosInMS(JSONObject param, JSCallback callback) {
        if (!this.isAuth) {
            this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }

        if (!param.containsKey("id") || !param.containsKey("pts")) {
            this.callbackParam(callback, "id和pts参数为必填");
            return;
        }

        int id = param.getIntValue("id");
        // pts is read as an int and passed as the target position for this id.
        int pts = param.getIntValue("pts");
        this.mAudioEffectManager.seekMusicToPosInMS(id, pts);
        this.callbackSucc(callback);
    }

    /**
     * 获取指定音乐的时长
     *
     * @param param    音乐参数
     * @param callback 预览回调
     */
    @JSMethod(uiThread = false)
    public void getMusicDurationInMS(JSONObject param, JSCallback callback) {
        if (!this.isAuth) {
            this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }

        if (!param.containsKey("path")) {
            this.callbackParam(callback, "path参数为必填");
            return;
        }

        // Duration is looked up by file path rather than by a music id.
        String path = param.getString("path");
        long duration = this.mAudioEffectManager.getMusicDurationInMS(path);

        // Unlike getMusicCurrentPosInMS, a -1 here goes through callbackFail and carries code 911.
        if (duration == -1) {
            this.callbackFail(callback, "获取失败");
            return;
        }

        JSONObject res = new JSONObject();
        res.put("status", true);
        res.put("duration", duration);
        // Success returns {status:true, duration} in one invoke.
        callback.invoke(res);
    }

    /**
     * 设置美颜风格
     *
     * @param param    美颜参数
     * @param callback 预览回调
     */
    @JSMethod(uiThread = false)
    public void setBeautyStyle(JSONObject param, JSCallback callback) {
        if (!this.isAuth) {
            this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }

        if (!param.containsKey("mode")) {
            this.callbackParam(callback, "mode参数为必填");
            return;
        }

        int mode = param.getIntValue("mode");
        // dataModel maps the JS mode to the beauty style value the manager takes.
        int beautyStyle = this.dataModel.hyBeautyStyle(mode);
        this.mBeautyManager.setBeautyStyle(beautyStyle);
        this.callbackSucc(callback);
    }

    /**
     * 设置美颜级别
     *
     * @param param    美颜参数
     * @param callback 预览回调
     */
    @JSMethod(uiThread = false)
    public void setBeautyLevel(JSONObject param, JSCallback callback) {
        if (!this.isAuth) {
            this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }

        if (!param.containsKey("level")) {
            this.callbackParam(callback, "level参数为必填");
            return;
        }

        int level = param.getIntValue("level");
        // level is passed to the manager unchanged.
        this.mBeautyManager.setBeautyLevel(level);
        this.callbackSucc(callback);
    }

    /**
     * 设置美白级别
     *
     * @param param    美颜参数
     * @param callback 预览回调
     */
    @JSMethod(uiThread = false)
    public void setWhitenessLevel(JSONObject param, JSCallback callback) {
        if (!this.isAuth) {
            this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }

        if (!param.containsKey("level")) {
            this.callbackParam(callback, "level参数为必填");
            return;
        }

        int level = param.getIntValue("level");
        // level is passed unchanged, as in setBeautyLevel.
        this.mBeautyManager.setWhitenessLevel(level);
        this.callbackSucc(callback);
    }

    /**
     * 设置红润级别
     *
     * @param param    美颜参数
     * @param callback 预览回调
     */
    @JSMethod(uiThread = false)
    public void setRuddyLevel(JSONObject param, JSCallback callback) {
        if (!this.isAuth) {
            this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }

        if (!param.containsKey("level")) {
            this.callbackParam(callback, "level参数为必填");
            return;
        }

        int level = param.getIntValue("level");
        // level is passed unchanged, as in setBeautyLevel.
        this.mBeautyManager.setRuddyLevel(level);
        this.callbackSucc(callback);
    }

    /**
     * 启用或禁用清晰度增强
     *
     * @param param    美颜参数
     * @param callback 预览回调
     */
    @JSMethod(uiThread = false)
    public void enableSharpnessEnhancement(JSONObject param, JSCallback callback) {
        if (!this.isAuth) {
            this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }

        // A missing enable reads as false and turns sharpness enhancement off.
        Boolean enable = param.getBooleanValue("enable");
        this.mBeautyManager.enableSharpnessEnhancement(enable);
        this.callbackSucc(callback);
    }

    /**
     * 设置滤镜
     *
     * @param param    美颜参数
     * @param callback 预览回调
     */
    @JSMethod(uiThread = false)
    public void setFilter(JSONObject param, JSCallback callback) {
        if (!this.isAuth) {
            this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }
        if (!param.containsKey("img")) {
            this.callbackParam(callback, "img参数为必填");
            return;
        }

        String url = param.getString("img");
        // img is a path on the device, decoded with BitmapFactory.decodeFile. The resulting Bitmap
        // goes straight to the filter.
        Bitmap img = BitmapFactory.decodeFile(url);
        this.mBeautyManager.setFilter(img);
        this.callbackSucc(callback);
    }

    /**
     * 设置滤镜强度
     *
     * @param param    美颜参数
     * @param callback 预览回调
     */
    @JSMethod(uiThread = false)
    public void setFilterStrength(JSONObject param, JSCallback callback) {
        if (!this.isAuth) {
            this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }

        if (!param.containsKey("strength")) {
            this.callbackParam(callback, "strength参数为必填");
            return;
        }

        // strength is read as a float and passed unchanged.
        float strength = param.getFloatValue("strength");
        this.mBeautyManager.setFilterStrength(strength);
        this.callbackSucc(callback);
    }

    /**
     * 发送直播间文本消息
     *
     * @param param    信息参数
     * @param callback 直播回调
     */
    @JSMethod(uiThread = false)
    public void sendRoomTextMsg(JSONObject param, final JSCallback callback) {
        // 检查参数
        if (!param.containsKey("msg")) {
            this.callbackParam(callback, "msg参数为必填");
            return;
        }

        // 解析参数
        String msg = param.getString("msg");
        // Inside the callback, msg is the SDK's result text, which shadows the message that was
        // sent.
        this.mLiveRoom.sendRoomTextMsg(msg, new TRTCLiveRoomCallback.ActionCallback() {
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

    /**
     * 发送直播间自定义消息
     *
     * @param param    信息参数
     * @param callback 直播回调
     */
    @JSMethod(uiThread = false)
    public void sendRoomCustomMsg(JSONObject param, final JSCallback callback) {
        // 检查参数
        if (!param.containsKey("cmd") || !param.containsKey("msg")) {
            this.callbackParam(callback, "cmd和msg参数为必填");
            return;
        }

        // 解析参数
        String cmd = param.getString("cmd");
        String msg = param.getString("msg");
        // cmd and msg are both passed as strings. As in sendRoomTextMsg, the callback's msg is the
        // SDK's result text.
        this.mLiveRoom.sendRoomCustomMsg(cmd, msg, new TRTCLiveRoomCallback.ActionCallback() {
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


    /**
     * 开始录屏
     *
     * @param param    录屏参数
     * @param callback 开通回调
     */
    @JSMethod(uiThread = false)
    public void startScreenCapture(JSONObject param, JSCallback callback) {
        if (!this.isAuth) {
            this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }

        TRTCCloudDef.TRTCVideoEncParam videoEncParam = null;
        // Without encParams, or without either videoResolution or videoBitrate in it,
        // videoEncParam stays null.
        if (param.containsKey("encParams")) {
            JSONObject encParams = param.getJSONObject("encParams");

            // One of these two keys is enough to build encoder params. The missing one reads as 0.
            if (encParams.containsKey("videoResolution") || encParams.containsKey("videoBitrate")) {
                // 屏幕视频的分辨率
                int videoResolution = encParams.getIntValue("videoResolution");
                // The raw resolution value is replaced by dataModel's mapping before it goes into
                // the encoder params.
                videoResolution = this.dataModel.hyVideoResolution(videoResolution);

                // 屏幕视频的分辨率模式
                int videoResolutionMode = 0;
                // resMode defaults to 0 and is then mapped by dataModel like the resolution.
                if (encParams.containsKey("resMode")) {
                    videoResolutionMode = encParams.getIntValue("resMode");
                }
                videoResolutionMode = this.dataModel.hyVideoResolutionMode(videoResolutionMode);

                // 屏幕视频的帧率
                int videoFps = 15;
                // The frame rate is 15 unless videoFps is given.
                if (encParams.containsKey("videoFps")) {
                    videoFps = encParams.getIntValue("videoFps");
                }

                // Read without a presence check, so a request that gives only videoResolution has
                // videoBitrate 0.
                int videoBitrate = encParams.getIntValue("videoBitrate");
                int minVideoBitrate = 0;
                if (encParams.containsKey("minVideoBitrate")) {
                    minVideoBitrate = encParams.getIntValue("minVideoBitrate");
                }

                // enableAdjustRes is false when absent.
                boolean enableAdjustRes = encParams.getBooleanValue("enableAdjustRes");

                TRTCCloudDef.TRTCVideoEncParam trtcVideoEncParam = new TRTCCloudDef.TRTCVideoEncParam();
                trtcVideoEncParam.videoResolution = videoResolution;
                trtcVideoEncParam.videoResolutionMode = videoResolutionMode;
                trtcVideoEncParam.videoFps = videoFps;
                trtcVideoEncParam.videoBitrate = videoBitrate;
                trtcVideoEncParam.minVideoBitrate = minVideoBitrate;
                trtcVideoEncParam.enableAdjustRes = enableAdjustRes;

                // Only this fully filled object is passed on; partial params never reach the SDK.
                videoEncParam = trtcVideoEncParam;
            }
        }

        // 分享参数只创建默认对象，传入的内容不做解析
        TRTCCloudDef.TRTCScreenShareParams screenShareParams = null;
        if (param.containsKey("shareParams")) {
            screenShareParams = new TRTCCloudDef.TRTCScreenShareParams();
            param.getJSONObject("shareParams");
        }

        // streamType defaults to 0 and goes through dataModel's mapping below.
        int streamType = 0;
        if (param.containsKey("streamType")) {
            streamType = param.getIntValue("streamType");
        }
        streamType = this.dataModel.hyVideoStreamType(streamType);

        // The screen stays on during capture. destroy clears the flag.
        Activity context = (Activity) getContext();
        context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Goes through TXTRTCLiveRoom.getInstance() rather than mLiveRoom. The reply is a direct
        // success, not an SDK result.
        TXTRTCLiveRoom.getInstance().startScreenCapture(streamType, videoEncParam, screenShareParams);
        this.callbackSucc(callback);
    }

    /**
     * 停止录屏
     *
     * @param param    录屏参数
     * @param callback 开通回调
     */
    @JSMethod(uiThread = false)
    public void stopScreenCapture(JSONObject param, JSCallback callback) {
        if (!this.isAuth) {
            this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }

        // The reply is a direct success; no SDK result is awaited.
        TXTRTCLiveRoom.getInstance().stopScreenCapture();
        this.callbackSucc(callback);
    }

    /**
     * 暂停录屏
     *
     * @param param    录屏参数
     * @param callback 开通回调
     */
    @JSMethod(uiThread = false)
    public void pauseScreenCapture(JSONObject param, JSCallback callback) {
        if (!this.isAuth) {
            this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }

        // Pauses through the same singleton that started capture.
        TXTRTCLiveRoom.getInstance().pauseScreenCapture();
        this.callbackSucc(callback);
    }

    /**
     * 恢复录屏
     *
     * @param param    录屏参数
     * @param callback 开通回调
     */
    @JSMethod(uiThread = false)
    public void resumeScreenCapture(JSONObject param, JSCallback callback) {
        if (!this.isAuth) {
            this.callbackParam(callback, "您未注册sdktoken平台应用, 请先开通");
            return;
        }

        // Resumes through the same singleton.
        TXTRTCLiveRoom.getInstance().resumeScreenCapture();
        this.callbackSucc(callback);
    }

    /**
     * 请求权限
     *
     * @return 是否已经具有
     */
    private Boolean checkPermission() {
        // Runtime permissions exist only from API 23. Below that, the method returns true with no
        // checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Collects only the permissions not yet granted, so one request covers all that are
            // missing.
            List<String> permissions = new ArrayList<>();
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CAMERA);
            }
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
            }
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (permissions.size() != 0) {
                // One request covers all missing permissions, using request code 4096. The user's
                // answer arrives later and asynchronously, not here.
                ActivityCompat.requestPermissions((Activity) getContext(),
                        permissions.toArray(new String[0]),
                        4096);
                // false means a request was just made, not that it was refused.
                return false;
            }
        }
        // Reached when nothing was missing or the API level is below 23.
        return true;
    }

    /**
     * 按屏幕密度换算尺寸
     *
     * @param dip 原始数值
     * @return 换算后的数值
     */
    public int dipToPix(int dip) {
        // Display metrics are read again on every call, so a density change is picked up the next
        // time.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);
        int densityDpi = dm.densityDpi;
        // Scales a value by screen density, with 160 dpi as the base. Example: at 480 dpi, a rect
        // width of 100 becomes (int)(100 * 3.0) = 300. The cast truncates toward zero, so 101 at
        // 420 dpi gives (int)(101 * 2.625) = 265.
        return (int) (dip * ((float) densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    // 输出参数
    private void callbackParam(JSCallback callback, int code, String msg) {
        // Builds {code, msg} with the caller's code and invokes once. This reply has no status
        // key.
        JSONObject res = new JSONObject();
        res.put("code", code);
        res.put("msg", msg);
        callback.invoke(res);
    }

    private void callbackParam(JSCallback callback, String msg) {
        // Used for missing parameters, the isAuth gate and a failed position read, all with code
        // 110.
        this.callbackParam(callback, 110, msg);
    }

    private void callbackSucc(JSCallback callback, Boolean status) {
        // The status value is sent as given. Most callers pass true through the one-argument
        // overload, while startPlayMusic passes the SDK's result.
        JSONObject res = new JSONObject();
        res.put("status", status);
        callback.invoke(res);
    }

    private void callbackSucc(JSCallback callback) {
        // Shorthand for {status:true}.
        this.callbackSucc(callback, true);
    }

    private void callbackFail(JSCallback callback, int code, String msg) {
        // SDK failures pass the SDK's own code and message straight through to JS.
        JSONObject res = new JSONObject();
        res.put("code", code);
        res.put("msg", msg);
        callback.invoke(res);
    }

    private void callbackFail(JSCallback callback, String msg) {
        // Local failures without an SDK code, such as a missing view or a failed duration read,
        // use code 911.
        this.callbackFail(callback, 911, msg);
    }
}
