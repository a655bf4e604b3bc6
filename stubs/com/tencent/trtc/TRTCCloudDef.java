// Stand-in for Tencent TRTC's definitions (com.tencent.trtc.TRTCCloudDef): the parameter and report
// types the project uses, and the engine's constants. The values are the stand-in's own.
package com.tencent.trtc;

public class TRTCCloudDef {

    // Scenes (enterRoom): in the call scenes every user is an anchor.
    public static final int TRTC_APP_SCENE_VIDEOCALL = 0;
    public static final int TRTC_APP_SCENE_LIVE = 1;
    public static final int TRTC_APP_SCENE_AUDIOCALL = 2;
    public static final int TRTC_APP_SCENE_VOICE_CHATROOM = 3;

    // Roles: only anchors publish and are seen by others.
    public static final int TRTCRoleAnchor = 1;
    public static final int TRTCRoleAudience = 2;

    public static final int TRTC_VIDEO_STREAM_TYPE_BIG = 0;
    public static final int TRTC_VIDEO_STREAM_TYPE_SMALL = 1;
    public static final int TRTC_VIDEO_STREAM_TYPE_SUB = 2;

    // Resolutions, named width_height.
    public static final int TRTC_VIDEO_RESOLUTION_120_120 = 101;
    public static final int TRTC_VIDEO_RESOLUTION_160_160 = 102;
    public static final int TRTC_VIDEO_RESOLUTION_270_270 = 103;
    public static final int TRTC_VIDEO_RESOLUTION_480_480 = 104;
    public static final int TRTC_VIDEO_RESOLUTION_160_120 = 111;
    public static final int TRTC_VIDEO_RESOLUTION_240_180 = 112;
    public static final int TRTC_VIDEO_RESOLUTION_320_240 = 113;
    public static final int TRTC_VIDEO_RESOLUTION_480_360 = 114;
    public static final int TRTC_VIDEO_RESOLUTION_640_480 = 115;
    public static final int TRTC_VIDEO_RESOLUTION_960_720 = 116;
    public static final int TRTC_VIDEO_RESOLUTION_160_90 = 121;
    public static final int TRTC_VIDEO_RESOLUTION_256_144 = 122;
    public static final int TRTC_VIDEO_RESOLUTION_320_180 = 123;
    public static final int TRTC_VIDEO_RESOLUTION_480_270 = 124;
    public static final int TRTC_VIDEO_RESOLUTION_640_360 = 125;
    public static final int TRTC_VIDEO_RESOLUTION_960_540 = 126;
    public static final int TRTC_VIDEO_RESOLUTION_1280_720 = 127;
    public static final int TRTC_VIDEO_RESOLUTION_1920_1080 = 128;

    public static final int TRTC_VIDEO_RESOLUTION_MODE_LANDSCAPE = 10;
    public static final int TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT = 11;

    /**
     * Unlike TRTC, where fill is 0 and fit 1, these are 20 and 21; a raw 0 or 1 matches neither
     * here.
     */
    public static final int TRTC_VIDEO_RENDER_MODE_FILL = 20;
    public static final int TRTC_VIDEO_RENDER_MODE_FIT = 21;

    public static final int TRTC_VIDEO_ROTATION_0 = 30;
    public static final int TRTC_VIDEO_ROTATION_90 = 31;
    public static final int TRTC_VIDEO_ROTATION_180 = 32;
    public static final int TRTC_VIDEO_ROTATION_270 = 33;

    public static final int TRTC_VIDEO_MIRROR_TYPE_AUTO = 40;
    public static final int TRTC_VIDEO_MIRROR_TYPE_ENABLE = 41;
    public static final int TRTC_VIDEO_MIRROR_TYPE_DISABLE = 42;

    public static final int TRTC_AUDIO_QUALITY_SPEECH = 50;
    public static final int TRTC_AUDIO_QUALITY_DEFAULT = 51;
    public static final int TRTC_AUDIO_QUALITY_MUSIC = 52;

    public static final int TRTC_AUDIO_ROUTE_SPEAKER = 60;
    public static final int TRTC_AUDIO_ROUTE_EARPIECE = 61;

    public static final int TRTC_BEAUTY_STYLE_SMOOTH = 70;
    public static final int TRTC_BEAUTY_STYLE_NATURE = 71;
    public static final int TRTC_BEAUTY_STYLE_PITU = 72;

    // Error codes the stand-in reports.
    public static final int ERR_ENTER_ROOM_PARAM = -3001;   // enterRoom without userId or room
    public static final int ERR_NOT_IN_ROOM = -3002;        // switchRole/connectOtherRoom outside a room
    public static final int ERR_NOT_ANCHOR = -3003;         // connectOtherRoom as audience
    public static final int ERR_NO_SUCH_ANCHOR = -3004;     // connectOtherRoom: no such anchor, or already linked
    public static final int ERR_NOT_CONNECTED = -3005;      // disconnectOtherRoom without a connection

    // Warning codes the stand-in reports.
    public static final int WARNING_AUDIENCE_AUDIO = 3001;  // startLocalAudio in a room as audience: the audio is not sent up

    public static class TRTCParams {
        public int sdkAppId;
        public String userId;
        public String userSig;
        public int roomId;
        public String strRoomId;
        public int role = TRTCRoleAnchor;
    }

    public static class TRTCVideoEncParam {
        public int videoResolution = TRTC_VIDEO_RESOLUTION_640_360;
        public int videoResolutionMode = TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT;
        public int videoFps = 15;
        public int videoBitrate;
        public int minVideoBitrate;
        public boolean enableAdjustRes;
    }

    public static class TRTCScreenShareParams {
    }

    public static class TRTCAudioRecordingParams {
        public String filePath;
    }

    public static class TRTCVolumeInfo {
        public String userId;
        public int volume;
    }

    public static class TRTCQuality {
        public String userId;
        public int quality;
    }
}
