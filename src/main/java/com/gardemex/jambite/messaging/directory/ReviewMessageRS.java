/*
 * Adds a primitive long id to MessageRS; it reads 0 when unset.
 */
package com.gardemex.jambite.messaging.directory;

import com.gardemex.jambite.messaging.MessageRS;

public class ReviewMessageRS extends MessageRS {
    private long id;

    public long getId() {
        return id;
    }
}
