package com.gardemex.jambite.messaging;

import com.gardemex.jambite.domain.UserContactRS;
import com.gardemex.jambite.messaging.gist.TopicReplyItemRS;

import java.util.ArrayList;

/**
 * Holds one direct message's id, topic id, type, attached reply item and user contact, plus a list
 * of user ids, a list of usernames and whether the discussion is blocked. Only getters exist, so
 * the values come from a reflective reader such as Gson. Both lists start empty, topicId and type
 * read 0 when unset, and id stays null.
 */
public class DirectMessageRS {
    private Integer id;
    private int topicId;
    private int type;
    private TopicReplyItemRS comment;
    private UserContactRS user;
    private ArrayList<Integer> uids = new ArrayList<>();
    private ArrayList<String> usernames = new ArrayList<>();
    private boolean blockedDiscussion;

    public Integer getId() {
        return id;
    }

    public int getTopicId() {
        return topicId;
    }

    public int getType() {
        return type;
    }

    public TopicReplyItemRS getComment() {
        return comment;
    }

    public UserContactRS getUser() {
        return user;
    }

    public ArrayList<Integer> getUids() {
        return uids;
    }

    public ArrayList<String> getUsernames() {
        return usernames;
    }

    public boolean isBlockedDiscussion() {
        return blockedDiscussion;
    }
}
