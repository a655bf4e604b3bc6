package com.garviren.tencentimpro.model.liveRoom;

/**
 * The live room's events, on the main looper.
 */
public interface TRTCLiveRoomDelegate {

    /** An error the TRTC engine reports. */
    void onError(int code, String message);

    /** The anchor dismissed the room this user was in; the user has left it. */
    void onRoomDestroy(String roomId);

    /** A user publishing in the room (the anchor, a linked member, a PK anchor) became visible. */
    void onAnchorEnter(String userId);

    /**
     * A publishing user left the TRTC room; when it is the PK anchor, onQuitRoomPK follows.
     */
    void onAnchorExit(String userId);

    /**
     * A group member joined who is not among the anchors the engine currently sees.
     */
    void onAudienceEnter(TRTCLiveRoomDef.TRTCLiveUserInfo userInfo);

    void onAudienceExit(TRTCLiveRoomDef.TRTCLiveUserInfo userInfo);

    /** An anchor's video stream became available or not. */
    void onUserVideoAvailable(String userId, boolean available);

    /** An audience member asks to link mic; answer with responseJoinAnchor(userInfo.userId, ...). */
    void onRequestJoinAnchor(TRTCLiveRoomDef.TRTCLiveUserInfo userInfo, String reason, int timeout);

    /** The anchor kicked this user out of the link mic; it no longer publishes. */
    void onKickoutJoinAnchor();

    /** Another room's anchor asks for a PK; answer with responseRoomPK(userInfo.userId, ...). */
    void onRequestRoomPK(TRTCLiveRoomDef.TRTCLiveUserInfo userInfo, int timeout);

    /** The other anchor ended the PK. */
    void onQuitRoomPK();

    /**
     * The sender's name and avatar come from the group member info that arrives with the message.
     */
    void onRecvRoomTextMsg(String message, TRTCLiveRoomDef.TRTCLiveUserInfo userInfo);

    /**
     * The cmd and message the sender passed to sendRoomCustomMsg.
     */
    void onRecvRoomCustomMsg(String cmd, String message, TRTCLiveRoomDef.TRTCLiveUserInfo userInfo);
}
