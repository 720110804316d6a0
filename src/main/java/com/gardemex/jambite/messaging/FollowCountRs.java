package com.gardemex.jambite.messaging;

/**
 * DTO for follow counts
 */
public class FollowCountRs {
    /**
     * Primitive ints, so an unset count reads 0 and cannot be told apart from a real zero; nothing
     * here rejects negative values.
     */
    private int totalFollowing;
    private int totalFollowed;

    /**
     * gets totalFollowing
     *
     * @return element totalFollowing
     */
    public int getTotalFollowing() {
        return totalFollowing;
    }

    /**
     * sets totalFollowing
     *
     * @param totalFollowing the element totalFollowing to set
     */
    public void setTotalFollowing(final int totalFollowing) {
        this.totalFollowing = totalFollowing;
    }

    /**
     * gets totalFollowed
     *
     * @return element totalFollowed
     */
    public int getTotalFollowed() {
        return totalFollowed;
    }

    /**
     * sets totalFollowed
     *
     * @param totalFollowed the element totalFollowed to set
     */
    public void setTotalFollowed(final int totalFollowed) {
        this.totalFollowed = totalFollowed;
    }
}
