// Stand-in for Tencent's live constants (com.tencent.rtmp.TXLiveConstants): the player events the
// TXLivePlayer stand-in raises.
package com.tencent.rtmp;

public class TXLiveConstants {

    public static final int PLAY_EVT_PLAY_BEGIN = 2004;
    public static final int PLAY_ERR_NET_DISCONNECT = -2301;
}
