// Stand-in for Tencent IM SDK's V2TIMSignalingManager: invitations through the in-process IM cloud.
// The invitees get onReceiveNewInvitation on the devices where they are logged in; an answer goes
// to the inviter and to the other invitees; a cancel goes to the invitees who have not answered;
// after timeout seconds (0: none) the inviter and those invitees get onInvitationTimeout. An
// invitation ends when cancelled, timed out or answered by all; answering an unknown or ended
// invitation (or one not addressed to the user) fails, as does cancelling one the user did not send.
package com.tencent.imsdk.v2;

import com.tencent.cloud.Device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public class V2TIMSignalingManager {

    private final V2TIMManager manager;
    private final List<V2TIMSignalingListener> listeners = new ArrayList<>();

    V2TIMSignalingManager(V2TIMManager manager) {
        this.manager = manager;
    }

    public void addSignalingListener(V2TIMSignalingListener listener) {
        listeners.add(listener);
    }

    public void removeSignalingListener(V2TIMSignalingListener listener) {
        listeners.remove(listener);
    }

    /** Answers the invitation id at once (null on failure); the stand-in sends no offline push. */
    public String invite(String invitee, String data, boolean onlineUserOnly, V2TIMOfflinePushInfo offlinePushInfo, int timeout, V2TIMCallback callback) {
        return start(manager.loggedIn(), "", Collections.singletonList(invitee), data, timeout, callback);
    }

    public String inviteInGroup(String groupID, List<String> inviteeList, String data, boolean onlineUserOnly, int timeout, V2TIMCallback callback) {
        return start(manager.check(groupID, true), groupID, inviteeList, data, timeout, callback);
    }

    private String start(int code, String groupID, List<String> invitees, String data, int timeout, V2TIMCallback callback) {
        manager.answer(callback, code);
        if (code != 0) {
            return null;
        }
        V2TIMCloud.Invitation invitation = new V2TIMCloud.Invitation(manager.getLoginUser(), groupID, invitees);
        String inviteID = invitation.id;
        V2TIMCloud.INVITATIONS.put(inviteID, invitation);
        send(invitees, l -> l.onReceiveNewInvitation(inviteID, invitation.inviter, groupID, new ArrayList<>(invitation.invitees), data));
        if (timeout > 0) {
            Device.postDelayed(manager.device, () -> {
                if (V2TIMCloud.INVITATIONS.remove(inviteID) != null) {
                    List<String> missed = new ArrayList<>(invitation.pending);
                    List<String> to = new ArrayList<>(missed);
                    to.add(0, invitation.inviter);
                    send(to, l -> l.onInvitationTimeout(inviteID, new ArrayList<>(missed)));
                }
            }, timeout * 1000L);
        }
        return inviteID;
    }

    public void cancel(String inviteID, String data, V2TIMCallback callback) {
        V2TIMCloud.Invitation invitation = V2TIMCloud.INVITATIONS.get(inviteID);
        int code = manager.loggedIn();
        if (code == 0 && (invitation == null || !invitation.inviter.equals(manager.getLoginUser()))) {
            code = V2TIMManager.ERR_INVITATION_UNKNOWN;
        }
        manager.answer(callback, code);
        if (code == 0) {
            V2TIMCloud.INVITATIONS.remove(inviteID);
            send(invitation.pending, l -> l.onInvitationCancelled(inviteID, invitation.inviter, data));
        }
    }

    public void accept(String inviteID, String data, V2TIMCallback callback) {
        answer(inviteID, data, callback, true);
    }

    public void reject(String inviteID, String data, V2TIMCallback callback) {
        answer(inviteID, data, callback, false);
    }

    private void answer(String inviteID, String data, V2TIMCallback callback, boolean accepted) {
        V2TIMCloud.Invitation invitation = V2TIMCloud.INVITATIONS.get(inviteID);
        String invitee = manager.getLoginUser();
        int code = manager.loggedIn();
        if (code == 0 && (invitation == null || !invitation.pending.remove(invitee))) {
            code = V2TIMManager.ERR_INVITATION_UNKNOWN;
        }
        manager.answer(callback, code);
        if (code != 0) {
            return;
        }
        if (invitation.pending.isEmpty()) {
            V2TIMCloud.INVITATIONS.remove(inviteID);
        }
        List<String> to = new ArrayList<>(invitation.invitees);
        to.remove(invitee);
        to.add(0, invitation.inviter);
        send(to, l -> {
            if (accepted) {
                l.onInviteeAccepted(inviteID, invitee, data);
            } else {
                l.onInviteeRejected(inviteID, invitee, data);
            }
        });
    }

    /** The event to the signaling listeners of the devices where the users are logged in. */
    private static void send(List<String> userIDs, Consumer<V2TIMSignalingListener> event) {
        V2TIMCloud.toUsers(userIDs, m -> {
            for (V2TIMSignalingListener listener : new ArrayList<>(m.signalingManager.listeners)) {
                event.accept(listener);
            }
        });
    }
}
