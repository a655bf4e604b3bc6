/*
 * Converts the JS numbers that components receive into TRTC values, and gives call types back as
 * JS numbers. Most conversions go through pick, which indexes a table after a range check and
 * otherwise returns the fallback passed to it. Video resolution first shifts its JS number down by
 * one, and the two audio effect conversions index the library's enum values by position. The
 * singleton is created under synchronization, and the protected constructor and pick let
 * subclasses build on the same conversions.
 */
package com.garviren.tencentimpro;

import com.garviren.tencentimpro.model.calling.TRTCCalling;
import com.tencent.liteav.audio.TXAudioEffectManager;
import com.tencent.trtc.TRTCCloudDef;

/**
 * Turns the JS numbers the components take into TRTC values. The tables are in README, "JS
 * numbering: TRTC"; a number outside a table gives the default named there. The meeting, live room
 * and voice room data models extend this one and share these conversions.
 */
public class RYTrtcCallingDataModel {

    private static RYTrtcCallingDataModel instance;

    // JS 1..18; 0, the value of a missing key, and any other number give 640x360.
    private static final int[] RESOLUTIONS = {
            TRTCCloudDef.TRTC_VIDEO_RESOLUTION_120_120, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_160_160,
            TRTCCloudDef.TRTC_VIDEO_RESOLUTION_270_270, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_480_480,
            TRTCCloudDef.TRTC_VIDEO_RESOLUTION_160_120, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_240_180,
            TRTCCloudDef.TRTC_VIDEO_RESOLUTION_320_240, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_480_360,
            TRTCCloudDef.TRTC_VIDEO_RESOLUTION_640_480, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_960_720,
            TRTCCloudDef.TRTC_VIDEO_RESOLUTION_160_90, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_256_144,
            TRTCCloudDef.TRTC_VIDEO_RESOLUTION_320_180, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_480_270,
            TRTCCloudDef.TRTC_VIDEO_RESOLUTION_640_360, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_960_540,
            TRTCCloudDef.TRTC_VIDEO_RESOLUTION_1280_720, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_1920_1080};

    // JS 0 audio, 1 video (README, "JS numbering: calling").
    private static final int[] CALL_TYPES = {TRTCCalling.TYPE_AUDIO_CALL, TRTCCalling.TYPE_VIDEO_CALL};

    protected RYTrtcCallingDataModel() {
    }

    public static synchronized RYTrtcCallingDataModel getInstance() {
        if (instance == null) {
            instance = new RYTrtcCallingDataModel();
        }
        return instance;
    }

    public int hyVideoResolution(int resolution) {
        // JS 1 maps to index 0 and 120x120, 15 to index 14 and 640x360, and 18 to 1920x1080; 0
        // becomes index -1 and takes the fallback.
        return pick(resolution - 1, RESOLUTIONS, TRTCCloudDef.TRTC_VIDEO_RESOLUTION_640_360);
    }

    public int hyVideoResolutionMode(int mode) {
        // Only 1 gives landscape; every other number, 0 included, gives portrait.
        return mode == 1 ? TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_LANDSCAPE
                : TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT;
    }

    public int hyBeautyStyle(int style) {
        // 0 gives smooth, 1 nature and 2 pitu; anything else gives smooth, the same as 0. The
        // table is rebuilt on each call.
        return pick(style, new int[] {TRTCCloudDef.TRTC_BEAUTY_STYLE_SMOOTH, TRTCCloudDef.TRTC_BEAUTY_STYLE_NATURE,
                TRTCCloudDef.TRTC_BEAUTY_STYLE_PITU}, TRTCCloudDef.TRTC_BEAUTY_STYLE_SMOOTH);
    }

    public TXAudioEffectManager.TXVoiceReverbType hyVoiceReverbType(int type) {
        TXAudioEffectManager.TXVoiceReverbType[] types = TXAudioEffectManager.TXVoiceReverbType.values();
        // The JS number is the constant's position in TXVoiceReverbType.values(), so the enum's
        // declaration order fixes the numbering; a number out of range gives OFF.
        return type >= 0 && type < types.length ? types[type] : TXAudioEffectManager.TXVoiceReverbType.OFF;
    }

    public TXAudioEffectManager.TXVoiceChangerType hyVoiceChangeType(int type) {
        TXAudioEffectManager.TXVoiceChangerType[] types = TXAudioEffectManager.TXVoiceChangerType.values();
        return type >= 0 && type < types.length ? types[type] : TXAudioEffectManager.TXVoiceChangerType.OFF;
    }

    public int hyAudioQuality(int quality) {
        // A number out of range gives the default quality, which is JS 1, not the value at JS 0.
        return pick(quality, new int[] {TRTCCloudDef.TRTC_AUDIO_QUALITY_SPEECH, TRTCCloudDef.TRTC_AUDIO_QUALITY_DEFAULT,
                TRTCCloudDef.TRTC_AUDIO_QUALITY_MUSIC}, TRTCCloudDef.TRTC_AUDIO_QUALITY_DEFAULT);
    }

    public int hyVideoStreamType(int type) {
        return pick(type, new int[] {TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SMALL,
                TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB}, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
    }

    public int hyCallType(int type) {
        // JS 0 gives an audio call, 1 a video call, and anything else an audio call.
        return pick(type, CALL_TYPES, TRTCCalling.TYPE_AUDIO_CALL);
    }

    /** The JS number of a call type, -1 for none. */
    public int jsCallType(int type) {
        for (int i = 0; i < CALL_TYPES.length; i++) {
            if (CALL_TYPES[i] == type) {
                return i;
            }
        }
        return -1;
    }

    protected static int pick(int index, int[] table, int fallback) {
        // The bounds check shared by every hy method that reads an int table, and open to
        // subclasses.
        return index >= 0 && index < table.length ? table[index] : fallback;
    }
}
