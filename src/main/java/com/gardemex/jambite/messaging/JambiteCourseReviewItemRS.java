package com.gardemex.jambite.messaging;

/**
 * Holds one course review: the reviewer's uid, username and picture, a numeric rating and the
 * review text. All are read-only, and uid and rating read 0 when absent.
 */
public class JambiteCourseReviewItemRS {
    private int uid;
    private String username;
    private String picture;
    private int rating;
    private String reviewBody;

    public int getUid() {
        return uid;
    }

    public String getUsername() {
        return username;
    }

    public String getPicture() {
        return picture;
    }

    public int getRating() {
        return rating;
    }

    public String getReviewBody() {
        return reviewBody;
    }
}
