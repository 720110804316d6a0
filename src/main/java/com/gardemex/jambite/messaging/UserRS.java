/*
 * Holds a user's profile: a boxed id, the me, following and blocked flags, following and followed
 * totals, gender, state and bio. Every field has only a getter, so an instance cannot be changed
 * through this class; the primitive fields read false or 0 when unset.
 */
package com.gardemex.jambite.messaging;

public class UserRS {
    private Long id;
    private boolean me;
    private boolean following;
    private boolean blocked;
    private int totalFollowing;
    private int totalFollowed;
    private String gender;
    private String state;
    private String bio;

    public Long getId() {
        return id;
    }

    public boolean isMe() {
        return me;
    }

    public boolean isFollowing() {
        return following;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public int getTotalFollowing() {
        return totalFollowing;
    }

    public int getTotalFollowed() {
        return totalFollowed;
    }

    public String getGender() {
        return gender;
    }

    public String getState() {
        return state;
    }

    public String getBio() {
        return bio;
    }
}
