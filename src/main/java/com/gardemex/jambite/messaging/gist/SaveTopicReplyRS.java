/*
 * Extends TopicReplyRS with a boxed nid, a boxed me value and a nested DirectMessageRS. Each has
 * only a getter and is null when unset.
 */
package com.gardemex.jambite.messaging.gist;

import com.gardemex.jambite.messaging.DirectMessageRS;

public class SaveTopicReplyRS extends TopicReplyRS {
    private Integer nid;
    private Integer me;
    private DirectMessageRS messageResponse;

    public Integer getNid() {
        return nid;
    }

    public Integer getMe() {
        return me;
    }

    public DirectMessageRS getMessageResponse() {
        return messageResponse;
    }
}
