// Stand-in for the chat SDK (com.easemob): private groups of the logged-in user, in memory.
// Group ids are numbers, so they never start with "passport" as user names do.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EMGroupManager {
    private static final EMGroupManager sInstance = new EMGroupManager();
    private final Map<String, EMGroup> mGroups = new LinkedHashMap<String, EMGroup>();
    private long mLastId;

    public static EMGroupManager getInstance() {
        return sInstance;
    }

    public synchronized List<EMGroup> getAllGroups() {
        return new ArrayList<EMGroup>(mGroups.values());
    }

    public synchronized EMGroup getGroup(String groupId) {
        return mGroups.get(groupId);
    }

    public synchronized EMGroup createPrivateGroup(String groupName, String desc, String[] members, boolean allowInvite) {
        String owner = EMChatManager.getInstance().getCurrentUser();
        if (owner == null) {
            throw new IllegalStateException("not logged in to the chat server");
        }
        mLastId = Math.max(mLastId + 1, System.currentTimeMillis());
        EMGroup group = new EMGroup(String.valueOf(mLastId), groupName, desc, owner, members, allowInvite);
        mGroups.put(group.getGroupId(), group);
        return group;
    }

    /** The owner dissolves the group. */
    public void exitAndDeleteGroup(String groupId) {
        removeGroup(groupId);
    }

    /** A member leaves the group. */
    public void exitFromGroup(String groupId) {
        removeGroup(groupId);
    }

    private void removeGroup(String groupId) {
        synchronized (this) {
            if (mGroups.remove(groupId) == null) {
                throw new IllegalArgumentException("no such group: " + groupId);
            }
        }
        EMChatManager.getInstance().deleteConversation(groupId, true);
    }

    synchronized void clear() {
        mGroups.clear();
    }
}
