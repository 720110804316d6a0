/*
 * Carries the data for one direct message thread: a list of reply items, lists of user ids and
 * usernames, user ids for the thread and the viewer, several boolean flags and a nested
 * DirectMessageRS. Every member is a plain field with a getter and setter, and none of them derive
 * or check values.
 */
package com.gardemex.jambite.messaging;

import com.gardemex.jambite.messaging.gist.TopicReplyItemRS;

import java.util.ArrayList;

public class DirectMessageThreadRS {

    /**
     * The lists start empty rather than null, so getters can be iterated without a null check
     * unless a setter has been given null.
     */
    ArrayList<TopicReplyItemRS> comments = new ArrayList<TopicReplyItemRS>();

    /**
     * Nothing here ties uids and usernames together; any pairing by position is up to the code
     * that fills them.
     */
    ArrayList<Integer> uids = new ArrayList<Integer>();
    ArrayList<String> usernames = new ArrayList<String>();

    /**
     * uid, me and type are boxed Integers that stay null until set, while the three boolean flags
     * default to false.
     */
    Integer uid;
    boolean isFriend;
    boolean blockedDiscussion;
    boolean isAuthor;
    Integer me;
    DirectMessageRS messageResponse;
    Integer type;

    public Integer getUid() {
        return uid;
    }

    public void setUid(Integer uid) {
        this.uid = uid;
    }

    public ArrayList<TopicReplyItemRS> getComments() {
        return comments;
    }

    public void setComments(ArrayList<TopicReplyItemRS> comments) {
        this.comments = comments;
    }

    public ArrayList<Integer> getUids() {
        return uids;
    }

    public void setUids(ArrayList<Integer> uids) {
        this.uids = uids;
    }

    public ArrayList<String> getUsernames() {
        return usernames;
    }

    public void setUsernames(ArrayList<String> usernames) {
        this.usernames = usernames;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    /**
     * Booleans here use getX names instead of isX, so getIsFriend maps to a JavaBeans property
     * named isFriend.
     */
    public boolean getIsFriend() {
        return isFriend;
    }

    public void setIsFriend(boolean isFriend) {
        this.isFriend = isFriend;
    }

    public boolean getBlockedDiscussion() {
        return blockedDiscussion;
    }

    public void setBlockedDiscussion(boolean blockedDiscussion) {
        this.blockedDiscussion = blockedDiscussion;
    }

    /**
     * The getter is isAuthor but the setter is setIsAuthor, so under JavaBeans naming they belong
     * to different properties, author and isAuthor.
     */
    public boolean isAuthor() {
        return isAuthor;
    }

    public void setIsAuthor(boolean isAuthor) {
        this.isAuthor = isAuthor;
    }

    public Integer getMe() {
        return me;
    }

    public void setMe(Integer me) {
        this.me = me;
    }

    public DirectMessageRS getMessageResponse() {
        return messageResponse;
    }

    public void setMessageResponse(DirectMessageRS messageResponse) {
        this.messageResponse = messageResponse;
    }
}
