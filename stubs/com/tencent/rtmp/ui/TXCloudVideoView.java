// Stand-in for Tencent TRTC's video view (com.tencent.rtmp.ui.TXCloudVideoView): the view a camera
// preview or a remote user's video is rendered into; a plain FrameLayout.
package com.tencent.rtmp.ui;

import android.content.Context;
import android.widget.FrameLayout;

public class TXCloudVideoView extends FrameLayout {

    public TXCloudVideoView(Context context) {
        super(context);
    }
}
