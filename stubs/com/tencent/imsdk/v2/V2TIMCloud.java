// Part of the stand-in for Tencent's IM SDK (not a Tencent API): the IM cloud, one in-process state
// shared by all devices: each device's SDK instance, the users' profiles, the groups and the open
// invitations, and the delivery of events to the devices where a user is logged in.
package com.tencent.imsdk.v2;

import com.tencent.cloud.Device;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

final class V2TIMCloud {

    static final Map<String, V2TIMManager> DEVICES = new LinkedHashMap<>();
    static final Map<String, V2TIMUserFullInfo> PROFILES = new HashMap<>();
    static final Map<String, Group> GROUPS = new HashMap<>();
    static final Map<String, Invitation> INVITATIONS = new HashMap<>();
    private static int sLastId;

    static final class Group {
        final V2TIMGroupInfo info;
        /** userID to role, in order of joining. */
        final Map<String, Integer> members = new LinkedHashMap<>();
        final Map<String, String> attributes = new LinkedHashMap<>();

        Group(V2TIMGroupInfo info) {
            this.info = info;
        }
    }

    static final class Invitation {
        final String id;
        final String inviter;
        final String groupID;
        final List<String> invitees;
        /** The invitees who have not answered yet. */
        final List<String> pending;

        Invitation(String inviter, String groupID, List<String> invitees) {
            this.id = nextId("invite-");
            this.inviter = inviter;
            this.groupID = groupID;
            this.invitees = new ArrayList<>(invitees);
            this.pending = new ArrayList<>(invitees);
        }
    }

    private V2TIMCloud() {
    }

    static String nextId(String prefix) {
        return prefix + (++sLastId);
    }

    /** The stored profile; every account id is known, with empty fields until the user sets them. */
    static V2TIMUserFullInfo profile(String userID) {
        return PROFILES.computeIfAbsent(userID, V2TIMUserFullInfo::new);
    }

    static V2TIMGroupMemberInfo member(String userID) {
        V2TIMUserFullInfo profile = profile(userID);
        return new V2TIMGroupMemberInfo(userID, profile.getNickName(), profile.getFaceUrl());
    }

    /** Runs the action later on each device where one of the users is logged in, as that device. */
    static void toUsers(Collection<String> userIDs, Consumer<V2TIMManager> action) {
        for (String userID : userIDs) {
            for (V2TIMManager manager : new ArrayList<>(DEVICES.values())) {
                if (manager.getLoginUser().equals(userID)) {
                    Device.post(manager.device, () -> action.accept(manager));
                }
            }
        }
    }

    /** toUsers for the members of a group, but the one given (null for all). */
    static void toMembers(Group group, String except, Consumer<V2TIMManager> action) {
        List<String> members = new ArrayList<>(group.members.keySet());
        members.remove(except);
        toUsers(members, action);
    }
}
