// Stand-in for Tencent's live player listener (com.tencent.rtmp.ITXLivePlayListener): the player's
// events (TXLiveConstants), later on the main looper.
package com.tencent.rtmp;

import android.os.Bundle;

public interface ITXLivePlayListener {

    void onPlayEvent(int event, Bundle param);
}
