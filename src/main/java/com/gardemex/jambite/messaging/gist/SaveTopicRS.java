/*
 * Adds a primitive long nid to MessageRS; it reads 0 when unset.
 */
package com.gardemex.jambite.messaging.gist;

import com.gardemex.jambite.messaging.MessageRS;

public class SaveTopicRS extends MessageRS {
    private long nid;

    public long getNid() {
        return nid;
    }
}
