/*
 * Holds a school forum's id, name and isFollowing flag. The flag is the only field with a setter,
 * so callers can change it in place.
 */
package com.gardemex.jambite.messaging.gist;

public class SchoolForumItemRS {
    private Long id;
    private String name;
    private boolean isFollowing;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean getIsFollowing() {
        return isFollowing;
    }

    public void setIsFollowing(boolean isFollowing) {
        this.isFollowing = isFollowing;
    }
}
