/*
 * Adds one long timeLeft value, defaulting to 0, to whatever MessageRS already carries.
 */
package com.gardemex.jambite.messaging;

public class CourseSubscriptionRS extends MessageRS {
    long timeLeft;

    public long getTimeLeft() {
        return timeLeft;
    }

    public void setTimeLeft(long timeLeft) {
        this.timeLeft = timeLeft;
    }
}
