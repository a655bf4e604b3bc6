package com.garviren.tencentimpro.model.voiceRoom;

import java.util.List;

/**
 * The voice room's types.
 */
public class TRTCVoiceRoomDef {

    /** A seat: free, taken by userId, or closed; a muted seat's user does not speak. */
    public static class SeatInfo {
        /**
         * A new SeatInfo starts STATUS_UNUSED, with no userId and not muted.
         */
        public static final int STATUS_UNUSED = 0;
        public static final int STATUS_USED = 1;
        public static final int STATUS_CLOSE = 2;

        public int status = STATUS_UNUSED;
        public boolean mute;
        /**
         * Set for a STATUS_USED seat.
         */
        public String userId;
    }

    /** What the owner gives createRoom; seatInfoList, when set, is the seats (else seatCount free ones). */
    public static class RoomParam {
        public String roomName;
        /**
         * Read only when seatInfoList is not set.
         */
        public int seatCount;
        public boolean needRequest;
        public String coverUrl;
        /**
         * When set, it decides the seat count, and seatCount is not read.
         */
        public List<SeatInfo> seatInfoList;
    }

    public static class RoomInfo {
        public int roomId;
        public String roomName;
        public String coverUrl;
        public String ownerId;
        public boolean needRequest;
        public int memberCount;
    }

    public static class UserInfo {
        public String userId;
        public String userName;
        public String userAvatar;
    }
}
