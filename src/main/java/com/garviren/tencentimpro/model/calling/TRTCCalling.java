package com.garviren.tencentimpro.model.calling;

import com.tencent.liteav.audio.TXAudioEffectManager;
import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloudDef;

import java.util.List;

/**
 * 1-to-1 and group audio/video calls: an IM signaling invitation names the call's TRTC room and
 * type; the caller enters the room at once, a callee when it accepts. Events go to every delegate.
 */
public interface TRTCCalling {

    /**
     * The callType in the invitation data. Only 2 makes the room use the video-call scene; any
     * other number enters as an audio call.
     */
    int TYPE_AUDIO_CALL = 1;
    int TYPE_VIDEO_CALL = 2;

    /**
     * Gets exactly one of its two methods, once the IM SDK has answered.
     */
    interface ActionCallBack {
        void onError(int code, String msg);

        void onSuccess();
    }

    void addDelegate(TRTCCallingDelegate delegate);

    void removeDelegate(TRTCCallingDelegate delegate);

    /** Hangs up, drops every delegate and stops listening for invitations until the next login. */
    void destroy();

    /** IM login; the user then receives calls. */
    void login(int sdkAppId, String userId, String userSig, ActionCallBack callback);

    void logout(ActionCallBack callback);

    /**
     * The same as groupCall with a one-user list and no group.
     */
    void call(String userId, int type);

    /** groupId null: one invitation per user; otherwise one invitation in that IM group. */
    void groupCall(List<String> userIdList, int type, String groupId);

    /**
     * Answers the pending invitation. The room is entered only after IM accepts the answer.
     */
    void accept();

    /**
     * Answers the pending invitation with a refusal. Outside a room the call state is cleared at
     * once.
     */
    void reject();

    /** Rejects a call not yet accepted; otherwise cancels the unanswered invitations and leaves. */
    void hangup();

    void startRemoteView(String userId, TXCloudVideoView view);

    void stopRemoteView(String userId);

    void openCamera(boolean isFrontCamera, TXCloudVideoView view);

    void closeCamera();

    void switchCamera(boolean isFrontCamera);

    void setMicMute(boolean isMute);

    void setHandsFree(boolean isHandsFree);

    /** The call goes on as an audio call: the camera stops. */
    void switchToAudioCall();

    void setVideoEncoderParam(TRTCCloudDef.TRTCVideoEncParam param);

    TXBeautyManager getBeautyManager();

    TXAudioEffectManager getAudioEffectManager();
}
