package com.garviren.tencentimpro.model.meeting;

import java.util.List;

/**
 * The answers of the meeting's calls: code 0 on success, otherwise the SDK's code and text.
 */
public class TRTCMeetingCallback {

    /**
     * Answer of a call that gives no data back.
     */
    public interface ActionCallback {
        void onCallback(int code, String msg);
    }

    public interface UserListCallback {
        /**
         * The list comes with the code and text of the same answer.
         */
        void onCallback(int code, String msg, List<TRTCMeetingDef.UserInfo> list);
    }
}
