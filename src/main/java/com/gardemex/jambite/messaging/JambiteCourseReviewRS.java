/*
 * Extends MessageRS with a list of course review items; the list starts empty, and setReviews
 * replaces it with the given object.
 */
package com.gardemex.jambite.messaging;

import java.util.ArrayList;

public class JambiteCourseReviewRS extends MessageRS {
    ArrayList<JambiteCourseReviewItemRS> reviews = new ArrayList<>();

    public ArrayList<JambiteCourseReviewItemRS> getReviews() {
        return reviews;
    }

    public void setReviews(ArrayList<JambiteCourseReviewItemRS> reviews) {
        this.reviews = reviews;
    }
}
