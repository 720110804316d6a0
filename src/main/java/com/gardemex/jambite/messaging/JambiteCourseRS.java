package com.gardemex.jambite.messaging;

import java.util.ArrayList;

/**
 * Extends MessageRS with a course list that starts empty and is returned live.
 */
public class JambiteCourseRS extends MessageRS {
    private ArrayList<JambiteCourseItemRS> courses = new ArrayList<>();

    public ArrayList<JambiteCourseItemRS> getCourses() {
        return courses;
    }
}
