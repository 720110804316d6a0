/*
 * Response that wraps a single TopicReplyItemRS as comment alongside the MessageRS fields; comment
 * is null until it is set.
 */
package com.gardemex.jambite.messaging.gist;

import com.gardemex.jambite.messaging.MessageRS;

public class TopicReplyRS extends MessageRS
{
    private TopicReplyItemRS comment;

    public TopicReplyItemRS getComment() {
        return comment;
    }

    public void setComment(TopicReplyItemRS comment) {
        this.comment = comment;
    }
}
