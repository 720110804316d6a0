/*
 * Response that adds a list of TopicReplyItemRS replies to MessageRS. The list starts empty, so
 * getReplies returns a list until setReplies replaces it.
 */
package com.gardemex.jambite.messaging.gist;

import com.gardemex.jambite.messaging.MessageRS;

import java.util.ArrayList;

public class TopicRepliesRS extends MessageRS
{

    private ArrayList<TopicReplyItemRS> replies = new ArrayList<TopicReplyItemRS>();

    public ArrayList<TopicReplyItemRS> getReplies() {
        return replies;
    }

    public void setReplies(ArrayList<TopicReplyItemRS> replies) {
        this.replies = replies;
    }
}
