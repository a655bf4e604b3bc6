// Stand-in for Tencent's live player (com.tencent.rtmp.TXLivePlayer), playing a stream from the CDN:
// the last part of the URL, less its extension, is the stream id, and the stream is there while an
// anchor in a room relays it (TRTCCloud.startPublishing). After startPlay, later on the main looper,
// the listener gets PLAY_EVT_PLAY_BEGIN when the stream is there, otherwise PLAY_ERR_NET_DISCONNECT;
// nothing once the play is stopped or replaced.
package com.tencent.rtmp;

import android.content.Context;
import android.os.Bundle;

import com.tencent.cloud.Device;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;

public class TXLivePlayer {

    public static final int PLAY_TYPE_LIVE_FLV = 1;

    private final String mDevice = Device.current();
    private ITXLivePlayListener mListener;
    private TXCloudVideoView mView;
    private int mPlays; // counts startPlay and stopPlay: an event of an earlier play is dropped

    public TXLivePlayer(Context context) {
    }

    /** The view the stream is shown in. */
    public void setPlayerView(TXCloudVideoView view) {
        mView = view;
    }

    public void setPlayListener(ITXLivePlayListener listener) {
        mListener = listener;
    }

    /** 0, or -1 for an empty URL. */
    public int startPlay(String playUrl, int playType) {
        if (playUrl == null || playUrl.isEmpty()) {
            return -1;
        }
        // Unlike Tencent's player, no network is used and nothing is drawn; only the relay table
        // decides the event.
        String name = playUrl.substring(playUrl.lastIndexOf('/') + 1);
        final String streamId = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        final int play = ++mPlays;
        Device.post(mDevice, () -> {
            if (play == mPlays && mListener != null) {
                mListener.onPlayEvent(TRTCCloud.isRelayed(streamId) ? TXLiveConstants.PLAY_EVT_PLAY_BEGIN
                        : TXLiveConstants.PLAY_ERR_NET_DISCONNECT, new Bundle());
            }
        });
        return 0;
    }

    public int stopPlay(boolean clearLastFrame) {
        mPlays++;
        return 0;
    }
}
