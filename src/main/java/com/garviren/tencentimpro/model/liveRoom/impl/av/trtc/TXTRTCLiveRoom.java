package com.garviren.tencentimpro.model.liveRoom.impl.av.trtc;

import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;

/**
 * The TRTC engine the live room uses, for the screen capture the component drives directly: as an
 * anchor in the live room's TRTC room, the captured screen is published there.
 */
public class TXTRTCLiveRoom {

    /**
     * Holds the one instance per process; every call after init goes to the engine set there.
     */
    private static TXTRTCLiveRoom sInstance;

    private TRTCCloud mCloud;

    /**
     * Synchronized, so threads racing on the first call still get the same instance.
     */
    public static synchronized TXTRTCLiveRoom getInstance() {
        if (sInstance == null) {
            sInstance = new TXTRTCLiveRoom();
        }
        return sInstance;
    }

    /** Set by the live room when it is made. */
    public void init(TRTCCloud cloud) {
        this.mCloud = cloud;
    }

    /**
     * Calls before init find no engine, so init must come first.
     */
    public void startScreenCapture(int streamType, TRTCCloudDef.TRTCVideoEncParam encParam,
                                   TRTCCloudDef.TRTCScreenShareParams shareParams) {
        this.mCloud.startScreenCapture(streamType, encParam, shareParams);
    }

    public void stopScreenCapture() {
        this.mCloud.stopScreenCapture();
    }

    public void pauseScreenCapture() {
        this.mCloud.pauseScreenCapture();
    }

    public void resumeScreenCapture() {
        this.mCloud.resumeScreenCapture();
    }
}
