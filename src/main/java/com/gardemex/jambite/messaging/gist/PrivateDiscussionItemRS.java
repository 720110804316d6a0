/*
 * Wraps one ForumTopicItemRS node together with a start time that is held as a plain string.
 */
package com.gardemex.jambite.messaging.gist;

public class PrivateDiscussionItemRS {
    private ForumTopicItemRS node;
    private String startTime;

    public ForumTopicItemRS getNode() {
        return node;
    }

    public String getStartTime() {
        return startTime;
    }
}
