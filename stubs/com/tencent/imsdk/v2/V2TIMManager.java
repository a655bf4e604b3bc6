// Stand-in for Tencent IM SDK's V2TIMManager: one instance per device (getInstance() and the
// static managers answer for com.tencent.cloud.Device.current()), over an in-process IM cloud
// (V2TIMCloud). Callbacks and events come later on the main looper, each on the device it
// belongs to; a null callback is allowed. Failures answer one of the ERR_ codes below; everything
// else succeeds. getUsersInfo answers every id asked: a user who never set a profile answers with
// the id and empty fields.
package com.tencent.imsdk.v2;

import android.content.Context;

import com.tencent.cloud.Device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public class V2TIMManager {

    public static final int V2TIM_STATUS_LOGINED = 1;
    public static final int V2TIM_STATUS_LOGINING = 2;
    public static final int V2TIM_STATUS_LOGOUT = 3;

    public static final int ERR_NOT_LOGGED_IN = 7001;
    public static final int ERR_USER_SIG_EMPTY = 7002;
    public static final int ERR_GROUP_UNKNOWN = 7003;
    public static final int ERR_NOT_GROUP_MEMBER = 7004;
    public static final int ERR_INVITATION_UNKNOWN = 7005;
    public static final int ERR_GROUP_JOIN_FORBIDDEN = 7006;

    /** The group types the server keeps open to anyone, whatever their add option. */
    private static final List<String> OPEN_GROUP_TYPES = Arrays.asList("Meeting", "AVChatRoom");

    final String device;
    private String loginUser = "";
    private int loginStatus = V2TIM_STATUS_LOGOUT;
    private final List<V2TIMSDKListener> sdkListeners = new ArrayList<>();
    private final List<V2TIMGroupListener> groupListeners = new ArrayList<>();
    private V2TIMGroupListener groupListener;
    private final List<V2TIMSimpleMsgListener> msgListeners = new ArrayList<>();
    final V2TIMSignalingManager signalingManager = new V2TIMSignalingManager(this);
    private final V2TIMGroupManager groupManager = new V2TIMGroupManager(this);
    private final V2TIMOfflinePushManager offlinePushManager = new V2TIMOfflinePushManager(this);

    private V2TIMManager(String device) {
        this.device = device;
    }

    public static V2TIMManager getInstance() {
        return V2TIMCloud.DEVICES.computeIfAbsent(Device.current(), V2TIMManager::new);
    }

    public static V2TIMSignalingManager getSignalingManager() {
        return getInstance().signalingManager;
    }

    public static V2TIMGroupManager getGroupManager() {
        return getInstance().groupManager;
    }

    public static V2TIMOfflinePushManager getOfflinePushManager() {
        return getInstance().offlinePushManager;
    }

    /** Connects this device: its SDK listeners get onConnecting, then onConnectSuccess. */
    public boolean initSDK(Context context, int sdkAppID) {
        Device.post(device, () -> sdkEvent(V2TIMSDKListener::onConnecting));
        Device.post(device, () -> sdkEvent(V2TIMSDKListener::onConnectSuccess));
        return true;
    }

    public void addIMSDKListener(V2TIMSDKListener listener) {
        sdkListeners.add(listener);
    }

    /**
     * Logging in takes until the callback; then a device where the same user was logged in is
     * logged out and gets onKickedOffline.
     */
    public void login(String userID, String userSig, V2TIMCallback callback) {
        if (userSig == null || userSig.isEmpty()) {
            answer(callback, ERR_USER_SIG_EMPTY);
            return;
        }
        loginStatus = V2TIM_STATUS_LOGINING;
        Device.post(device, () -> {
            for (V2TIMManager other : V2TIMCloud.DEVICES.values()) {
                if (other != this && other.loginUser.equals(userID)) {
                    other.loginUser = "";
                    other.loginStatus = V2TIM_STATUS_LOGOUT;
                    Device.post(other.device, () -> other.sdkEvent(V2TIMSDKListener::onKickedOffline));
                }
            }
            loginUser = userID;
            loginStatus = V2TIM_STATUS_LOGINED;
            answer(callback, 0);
        });
    }

    public void logout(V2TIMCallback callback) {
        loginUser = "";
        loginStatus = V2TIM_STATUS_LOGOUT;
        answer(callback, 0);
    }

    /** The logged-in user, "" when nobody is. */
    public String getLoginUser() {
        return loginUser;
    }

    public int getLoginStatus() {
        return loginStatus;
    }

    public void getUsersInfo(List<String> userIDList, V2TIMValueCallback<List<V2TIMUserFullInfo>> callback) {
        List<V2TIMUserFullInfo> infos = new ArrayList<>();
        for (String userID : userIDList) {
            infos.add(V2TIMCloud.profile(userID).copy());
        }
        answer(callback, loggedIn(), infos);
    }

    /** Merges the fields set in info into the profile; the user's devices get onSelfInfoUpdated. */
    public void setSelfInfo(V2TIMUserFullInfo info, V2TIMCallback callback) {
        int code = loggedIn();
        if (code == 0) {
            V2TIMUserFullInfo profile = V2TIMCloud.profile(loginUser);
            profile.merge(info);
            V2TIMUserFullInfo full = profile.copy();
            V2TIMCloud.toUsers(Collections.singletonList(loginUser), m -> m.sdkEvent(l -> l.onSelfInfoUpdated(full)));
        }
        answer(callback, code);
    }

    /** The one group listener of this device; setGroupListener(null) clears it. */
    public void setGroupListener(V2TIMGroupListener listener) {
        groupListener = listener;
    }

    public void addGroupListener(V2TIMGroupListener listener) {
        groupListeners.add(listener);
    }

    public void removeGroupListener(V2TIMGroupListener listener) {
        groupListeners.remove(listener);
    }

    /**
     * groupID null or empty: the cloud makes one. The creator is the owner and gets onGroupCreated.
     * This form takes no add option: anyone may join the group.
     */
    public void createGroup(String groupType, String groupID, String groupName, V2TIMValueCallback<String> callback) {
        V2TIMGroupInfo info = new V2TIMGroupInfo();
        info.setGroupAddOpt(V2TIMGroupInfo.V2TIM_GROUP_ADD_ANY);
        info.setGroupType(groupType);
        info.setGroupID(groupID);
        info.setGroupName(groupName);
        groupManager.createGroup(info, null, callback);
    }

    /**
     * As the group's add option says (OPEN_GROUP_TYPES take anyone): forbidden answers
     * ERR_GROUP_JOIN_FORBIDDEN; needs approval makes no member, and the owner and administrators get
     * onReceiveJoinApplication; anyone joins, and the other members get onMemberEnter.
     */
    public void joinGroup(String groupID, String message, V2TIMCallback callback) {
        int code = check(groupID, false);
        if (code == 0) {
            V2TIMCloud.Group group = V2TIMCloud.GROUPS.get(groupID);
            boolean open = group.members.containsKey(loginUser) || OPEN_GROUP_TYPES.contains(group.info.getGroupType());
            int option = open ? V2TIMGroupInfo.V2TIM_GROUP_ADD_ANY : group.info.getGroupAddOpt();
            if (option == V2TIMGroupInfo.V2TIM_GROUP_ADD_FORBID) {
                code = ERR_GROUP_JOIN_FORBIDDEN;
            } else if (option == V2TIMGroupInfo.V2TIM_GROUP_ADD_AUTH) {
                List<String> approvers = new ArrayList<>();
                group.members.forEach((userID, role) -> {
                    if (role != V2TIMGroupMemberFullInfo.V2TIM_GROUP_MEMBER_ROLE_MEMBER) {
                        approvers.add(userID);
                    }
                });
                V2TIMGroupMemberInfo applicant = V2TIMCloud.member(loginUser);
                V2TIMCloud.toUsers(approvers, m -> m.groupEvent(l -> l.onReceiveJoinApplication(groupID, applicant, message)));
            } else if (!group.members.containsKey(loginUser)) {
                group.members.put(loginUser, V2TIMGroupMemberFullInfo.V2TIM_GROUP_MEMBER_ROLE_MEMBER);
                List<V2TIMGroupMemberInfo> entered = Collections.singletonList(V2TIMCloud.member(loginUser));
                V2TIMCloud.toMembers(group, loginUser, m -> m.groupEvent(l -> l.onMemberEnter(groupID, entered)));
            }
        }
        answer(callback, code);
    }

    /** The other members get onMemberLeave. */
    public void quitGroup(String groupID, V2TIMCallback callback) {
        int code = check(groupID, true);
        if (code == 0) {
            V2TIMCloud.Group group = V2TIMCloud.GROUPS.get(groupID);
            group.members.remove(loginUser);
            V2TIMGroupMemberInfo left = V2TIMCloud.member(loginUser);
            V2TIMCloud.toMembers(group, null, m -> m.groupEvent(l -> l.onMemberLeave(groupID, left)));
        }
        answer(callback, code);
    }

    /** Any member may dismiss the group; the other members get onGroupDismissed. */
    public void dismissGroup(String groupID, V2TIMCallback callback) {
        // This stub lets any member dismiss the group, unlike the real SDK, where an ordinary
        // member may not.
        int code = check(groupID, true);
        if (code == 0) {
            V2TIMCloud.Group group = V2TIMCloud.GROUPS.remove(groupID);
            V2TIMGroupMemberInfo opUser = V2TIMCloud.member(loginUser);
            V2TIMCloud.toMembers(group, loginUser, m -> m.groupEvent(l -> l.onGroupDismissed(groupID, opUser)));
        }
        answer(callback, code);
    }

    public void addSimpleMsgListener(V2TIMSimpleMsgListener listener) {
        msgListeners.add(listener);
    }

    public void removeSimpleMsgListener(V2TIMSimpleMsgListener listener) {
        msgListeners.remove(listener);
    }

    /** The other members get onRecvGroupTextMessage; answers the message id (null on failure). */
    public String sendGroupTextMessage(String text, String groupID, V2TIMValueCallback<String> callback) {
        return sendGroupMessage(groupID, callback, (l, msgID, sender) -> l.onRecvGroupTextMessage(msgID, groupID, sender, text));
    }

    /** The other members get onRecvGroupCustomMessage; answers the message id (null on failure). */
    public String sendGroupCustomMessage(byte[] customData, String groupID, V2TIMValueCallback<String> callback) {
        return sendGroupMessage(groupID, callback, (l, msgID, sender) -> l.onRecvGroupCustomMessage(msgID, groupID, sender, customData));
    }

    private interface Receipt {
        void deliver(V2TIMSimpleMsgListener listener, String msgID, V2TIMGroupMemberInfo sender);
    }

    private String sendGroupMessage(String groupID, V2TIMValueCallback<String> callback, Receipt receipt) {
        int code = check(groupID, true);
        String msgID = code == 0 ? V2TIMCloud.nextId("msg-") : null;
        if (code == 0) {
            V2TIMGroupMemberInfo sender = V2TIMCloud.member(loginUser);
            V2TIMCloud.toMembers(V2TIMCloud.GROUPS.get(groupID), loginUser, m -> {
                for (V2TIMSimpleMsgListener listener : new ArrayList<>(m.msgListeners)) {
                    receipt.deliver(listener, msgID, sender);
                }
            });
        }
        answer(callback, code, msgID);
        return msgID;
    }

    // ---- for the stand-in's managers and cloud ----

    int loggedIn() {
        return loginUser.isEmpty() ? ERR_NOT_LOGGED_IN : 0;
    }

    /** 0, or why this device may not act on the group (as a member when member is true). */
    int check(String groupID, boolean member) {
        V2TIMCloud.Group group = V2TIMCloud.GROUPS.get(groupID);
        if (loginUser.isEmpty()) {
            return ERR_NOT_LOGGED_IN;
        }
        if (group == null) {
            return ERR_GROUP_UNKNOWN;
        }
        return member && !group.members.containsKey(loginUser) ? ERR_NOT_GROUP_MEMBER : 0;
    }

    void answer(V2TIMCallback callback, int code) {
        if (callback != null) {
            Device.post(device, () -> {
                if (code == 0) {
                    callback.onSuccess();
                } else {
                    callback.onError(code, text(code));
                }
            });
        }
    }

    <T> void answer(V2TIMValueCallback<T> callback, int code, T value) {
        if (callback != null) {
            Device.post(device, () -> {
                if (code == 0) {
                    callback.onSuccess(value);
                } else {
                    callback.onError(code, text(code));
                }
            });
        }
    }

    private static String text(int code) {
        switch (code) {
            case ERR_NOT_LOGGED_IN:
                return "not logged in";
            case ERR_USER_SIG_EMPTY:
                return "empty userSig";
            case ERR_GROUP_UNKNOWN:
                return "unknown group";
            case ERR_NOT_GROUP_MEMBER:
                return "not a member of the group";
            case ERR_GROUP_JOIN_FORBIDDEN:
                return "the group takes no applications";
            default:
                return "unknown invitation";
        }
    }

    void sdkEvent(Consumer<V2TIMSDKListener> event) {
        for (V2TIMSDKListener listener : new ArrayList<>(sdkListeners)) {
            event.accept(listener);
        }
    }

    /** Both the one set listener and the added ones get group events. */
    void groupEvent(Consumer<V2TIMGroupListener> event) {
        List<V2TIMGroupListener> listeners = new ArrayList<>(groupListeners);
        if (groupListener != null) {
            listeners.add(0, groupListener);
        }
        for (V2TIMGroupListener listener : listeners) {
            event.accept(listener);
        }
    }
}
