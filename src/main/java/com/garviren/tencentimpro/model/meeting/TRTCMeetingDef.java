package com.garviren.tencentimpro.model.meeting;

/**
 * The meeting's own types.
 */
public class TRTCMeetingDef {

    /**
     * A member of the meeting: the name and avatar of its IM profile, and whether its video and
     * audio are available in the meeting's TRTC room.
     */
    public static class UserInfo {
        /**
         * The same id names the user in IM and in the meeting's TRTC room.
         */
        public String userId;
        public String userName;
        public String userAvatar;
        public boolean isVideoAvailable;
        public boolean isAudioAvailable;
    }
}
