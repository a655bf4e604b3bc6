package com.garviren.tencentimpro.model.liveRoom;

/**
 * The live room's parameter and report types.
 */
public class TRTCLiveRoomDef {

    /** With useCDNFirst, an audience member not linked plays the anchors from the CDN at cdnPlayDomain. */
    public static class TRTCLiveRoomConfig {
        public boolean useCDNFirst;
        public String cdnPlayDomain;

        /**
         * useCDNFirst applies only while this user plays as audience; once it publishes it plays
         * over TRTC.
         */
        public TRTCLiveRoomConfig(boolean useCDNFirst, String cdnPlayDomain) {
            this.useCDNFirst = useCDNFirst;
            this.cdnPlayDomain = cdnPlayDomain;
        }
    }

    /**
     * These become the IM group's name and face URL; the room id is passed separately.
     */
    public static class TRTCCreateRoomParam {
        public String roomName;
        public String coverUrl;
    }

    /** A room as its IM group tells it: the owner is the anchor who created it. */
    public static class TRTCLiveRoomInfo {
        public int roomId;
        public String roomName;
        public String coverUrl;
        public String ownerId;
        /**
         * The group's member count as IM reports it, anchors included.
         */
        public int memberCount;
    }

    /** A user with the name and avatar of the IM profile. */
    public static class TRTCLiveUserInfo {
        /**
         * The IM user id; userName and avatarUrl may be empty if the profile has none.
         */
        public String userId;
        public String userName;
        public String avatarUrl;

        public TRTCLiveUserInfo(String userId, String userName, String avatarUrl) {
            this.userId = userId;
            this.userName = userName;
            this.avatarUrl = avatarUrl;
        }
    }
}
