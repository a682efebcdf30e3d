// Stand-in for the chat SDK (com.easemob): a chat group, kept in memory by EMGroupManager.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EMGroup {
    private final String groupId;
    private final String nick;
    private final String description;
    private final String owner;
    private final List<String> members = new ArrayList<String>();
    private final boolean allowInvites;

    EMGroup(String groupId, String nick, String description, String owner, String[] members, boolean allowInvites) {
        this.groupId = groupId;
        this.nick = nick;
        this.description = description;
        this.owner = owner;
        this.members.add(owner);
        this.members.addAll(Arrays.asList(members));
        this.allowInvites = allowInvites;
    }

    public String getGroupId() {
        return groupId;
    }

    /** The owner's user name. */
    public String getOwner() {
        return owner;
    }

    /** The group's display name. */
    public String getNick() {
        return nick;
    }

    public List<String> getMembers() {
        return new ArrayList<String>(members);
    }
}
