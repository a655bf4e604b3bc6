package com.garviren.tencentimpro.model.liveRoom;

import android.content.Context;

import com.garviren.tencentimpro.model.liveRoom.impl.TRTCLiveRoomImpl;
import com.tencent.liteav.audio.TXAudioEffectManager;
import com.tencent.liteav.beauty.TXBeautyManager;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.List;

/**
 * The live room, one per process: an anchor's room is an IM group and a TRTC room with the same id
 * (TRTCLiveRoomImpl tells how). Answers come later on the main looper, through the callbacks.
 */
public abstract class TRTCLiveRoom {

    /**
     * The one instance; only sharedInstance and destroySharedInstance read or replace it, and both
     * hold the class lock.
     */
    private static TRTCLiveRoom sInstance;

    /**
     * Creates the instance on the first call, with that call's context; later calls return the
     * same instance and ignore their context.
     */
    public static synchronized TRTCLiveRoom sharedInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TRTCLiveRoomImpl(context);
        }
        return sInstance;
    }

    /** Leaves the room the instance is in and drops it; the next sharedInstance makes a new one. */
    public static synchronized void destroySharedInstance() {
        if (sInstance != null) {
            sInstance.destroy();
            sInstance = null;
        }
    }

    /**
     * Only destroySharedInstance calls this, just before it drops the instance.
     */
    protected abstract void destroy();

    public abstract void setDelegate(TRTCLiveRoomDelegate delegate);

    /**
     * The id, signature and config are kept for entering TRTC rooms later; the callback answers
     * with the IM login's outcome.
     */
    public abstract void login(int sdkAppId, String userId, String userSig, TRTCLiveRoomDef.TRTCLiveRoomConfig config,
                               TRTCLiveRoomCallback.ActionCallback callback);

    public abstract void logout(TRTCLiveRoomCallback.ActionCallback callback);

    /** A null name or avatar leaves that part of the profile as it is. */
    public abstract void setSelfProfile(String userName, String avatarUrl, TRTCLiveRoomCallback.ActionCallback callback);

    /**
     * The room id becomes the IM group id; once the group exists this user enters the TRTC room as
     * anchor, and the callback answers with that entering.
     */
    public abstract void createRoom(int roomId, TRTCLiveRoomDef.TRTCCreateRoomParam param,
                                    TRTCLiveRoomCallback.ActionCallback callback);

    public abstract void destroyRoom(TRTCLiveRoomCallback.ActionCallback callback);

    /**
     * Joins the room's group as audience; call it after login, since the TRTC room is entered with
     * the id and signature given there.
     */
    public abstract void enterRoom(int roomId, TRTCLiveRoomCallback.ActionCallback callback);

    public abstract void exitRoom(TRTCLiveRoomCallback.ActionCallback callback);

    /** The rooms that exist among those asked. */
    public abstract void getRoomInfos(List<Integer> roomIdList, TRTCLiveRoomCallback.RoomInfoCallback callback);

    public abstract void getAnchorList(TRTCLiveRoomCallback.UserListCallback callback);

    public abstract void getAudienceList(TRTCLiveRoomCallback.UserListCallback callback);

    public abstract void startCameraPreview(boolean isFront, TXCloudVideoView view, TRTCLiveRoomCallback.ActionCallback callback);

    public abstract void stopCameraPreview();

    public abstract void startPublish(String streamId, TRTCLiveRoomCallback.ActionCallback callback);

    public abstract void stopPublish(TRTCLiveRoomCallback.ActionCallback callback);

    /** Renders the anchor into the view; answers once it is played (its video or audio is there), or the play ends first. */
    public abstract void startPlay(String userId, TXCloudVideoView view, TRTCLiveRoomCallback.ActionCallback callback);

    public abstract void stopPlay(String userId, TRTCLiveRoomCallback.ActionCallback callback);

    /** Asks the room's anchor; timeout in seconds, 0 for none. */
    public abstract void requestJoinAnchor(String reason, int timeout, TRTCLiveRoomCallback.ActionCallback callback);

    /**
     * Answers the request userId made; a userId with no request waiting, or answered twice, is
     * ignored.
     */
    public abstract void responseJoinAnchor(String userId, boolean agree, String reason);

    /**
     * The callback tells only whether the invitation was sent; the member stops publishing when it
     * receives it.
     */
    public abstract void kickoutJoinAnchor(String userId, TRTCLiveRoomCallback.ActionCallback callback);

    /** Asks the anchor userId of room roomId; on agreement the two rooms are connected. */
    public abstract void requestRoomPK(int roomId, String userId, int timeout, TRTCLiveRoomCallback.ActionCallback callback);

    /**
     * On agreement this anchor remembers userId, so that user leaving the TRTC room is reported as
     * onQuitRoomPK.
     */
    public abstract void responseRoomPK(String userId, boolean agree, String reason);

    /**
     * Answers with the engine's disconnect outcome; the other anchor sees its peer leave.
     */
    public abstract void quitRoomPK(TRTCLiveRoomCallback.ActionCallback callback);

    public abstract void switchCamera();

    public abstract void setMirror(boolean isMirror);

    public abstract void muteLocalAudio(boolean mute);

    public abstract void muteRemoteAudio(String userId, boolean mute);

    public abstract void muteAllRemoteAudio(boolean mute);

    public abstract TXBeautyManager getBeautyManager();

    public abstract TXAudioEffectManager getAudioEffectManager();

    public abstract void sendRoomTextMsg(String message, TRTCLiveRoomCallback.ActionCallback callback);

    public abstract void sendRoomCustomMsg(String cmd, String message, TRTCLiveRoomCallback.ActionCallback callback);
}
