/*
 * Plain holder that pairs one ForumTopicItemRS node with a Boolean success flag. It does not
 * extend MessageRS, and both fields start null.
 */
package com.gardemex.jambite.messaging.gist;

public class TopicItemWrapperRS
{
    private ForumTopicItemRS node;
    private Boolean success;

    public ForumTopicItemRS getNode() {
        return node;
    }

    public void setNode(ForumTopicItemRS node) {
        this.node = node;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }
}
