package com.gardemex.jambite.messaging;

import java.util.ArrayList;

/**
 * A course item that also holds a list of course items, empty until filled and returned live.
 */
public class JambiteCourseSeriesItemRS extends JambiteCourseItemRS {
    private ArrayList<JambiteCourseItemRS> courses = new ArrayList<>();

    public ArrayList<JambiteCourseItemRS> getCourses() {
        return courses;
    }
}
