// Stand-in for Tencent IM SDK's V2TIMGroupManager: groups of the in-process IM cloud, their
// profiles, members and attributes. Attribute changes go to every member (the setter too) as
// onGroupAttributeChanged with all the group's attributes. Reading a group needs a login, not
// membership; getGroupsInfo leaves out the ids of groups that do not exist.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class V2TIMGroupManager {

    private final V2TIMManager manager;

    V2TIMGroupManager(V2TIMManager manager) {
        this.manager = manager;
    }

    /**
     * Creates the group (a new one under an id already used); groupID null or empty: the cloud
     * makes one. The creator is the owner and gets onGroupCreated; memberList may be null.
     */
    public void createGroup(V2TIMGroupInfo info, List<V2TIMCreateGroupMemberInfo> memberList, V2TIMValueCallback<String> callback) {
        int code = manager.loggedIn();
        String groupID = null;
        if (code == 0) {
            String owner = manager.getLoginUser();
            V2TIMCloud.Group group = new V2TIMCloud.Group(info.copy());
            // An id already in use replaces that group here; Tencent's SDK fails the call instead.
            groupID = info.getGroupID() == null || info.getGroupID().isEmpty() ? V2TIMCloud.nextId("group-") : info.getGroupID();
            group.info.setGroupID(groupID);
            group.info.owner = owner;
            group.members.put(owner, V2TIMGroupMemberFullInfo.V2TIM_GROUP_MEMBER_ROLE_OWNER);
            if (memberList != null) {
                for (V2TIMCreateGroupMemberInfo member : memberList) {
                    group.members.put(member.getUserID(), member.getRole());
                }
            }
            V2TIMCloud.GROUPS.put(groupID, group);
            String created = groupID;
            V2TIMCloud.toUsers(Collections.singletonList(owner), m -> m.groupEvent(l -> l.onGroupCreated(created)));
        }
        manager.answer(callback, code, groupID);
    }

    /**
     * Unknown ids are dropped here; the SDK answers a V2TIMGroupInfoResult per id, with an error
     * code.
     */
    public void getGroupsInfo(List<String> groupIDList, V2TIMValueCallback<List<V2TIMGroupInfo>> callback) {
        List<V2TIMGroupInfo> infos = new ArrayList<>();
        for (String groupID : groupIDList) {
            V2TIMCloud.Group group = V2TIMCloud.GROUPS.get(groupID);
            if (group != null) {
                V2TIMGroupInfo info = group.info.copy();
                info.memberCount = group.members.size();
                infos.add(info);
            }
        }
        manager.answer(callback, manager.loggedIn(), infos);
    }

    /**
     * All members at once; the SDK's call takes a filter and pages by nextSeq.
     */
    public void getGroupMemberList(String groupID, V2TIMValueCallback<List<V2TIMGroupMemberFullInfo>> callback) {
        int code = manager.check(groupID, false);
        List<V2TIMGroupMemberFullInfo> members = new ArrayList<>();
        if (code == 0) {
            for (Map.Entry<String, Integer> member : V2TIMCloud.GROUPS.get(groupID).members.entrySet()) {
                V2TIMGroupMemberInfo info = V2TIMCloud.member(member.getKey());
                members.add(new V2TIMGroupMemberFullInfo(info.getUserID(), info.getNickName(), info.getFaceUrl(), member.getValue()));
            }
        }
        manager.answer(callback, code, members);
    }

    /** Replaces all the group's attributes. */
    public void initGroupAttributes(String groupID, Map<String, String> attributes, V2TIMCallback callback) {
        changeAttributes(groupID, attributes, true, callback);
    }

    /** Sets the given attributes, keeping the others. */
    public void setGroupAttributes(String groupID, Map<String, String> attributes, V2TIMCallback callback) {
        changeAttributes(groupID, attributes, false, callback);
    }

    private void changeAttributes(String groupID, Map<String, String> attributes, boolean replace, V2TIMCallback callback) {
        int code = manager.check(groupID, true);
        if (code == 0) {
            V2TIMCloud.Group group = V2TIMCloud.GROUPS.get(groupID);
            if (replace) {
                group.attributes.clear();
            }
            group.attributes.putAll(attributes);
            Map<String, String> all = new HashMap<>(group.attributes);
            V2TIMCloud.toMembers(group, null, m -> m.groupEvent(l -> l.onGroupAttributeChanged(groupID, all)));
        }
        manager.answer(callback, code);
    }

    /** The attributes of the given keys that are set, or all of them when keys is null. */
    public void getGroupAttributes(String groupID, List<String> keys, V2TIMValueCallback<Map<String, String>> callback) {
        int code = manager.check(groupID, false);
        Map<String, String> answer = new HashMap<>();
        if (code == 0) {
            Map<String, String> attributes = V2TIMCloud.GROUPS.get(groupID).attributes;
            for (String key : keys == null ? attributes.keySet() : keys) {
                if (attributes.containsKey(key)) {
                    answer.put(key, attributes.get(key));
                }
            }
        }
        manager.answer(callback, code, answer);
    }
}
