/*
 * Wraps a list of course items in one object; the list starts empty and the getter returns that
 * same instance, so callers can add to it in place.
 */
package com.gardemex.jambite.messaging;

import java.util.ArrayList;

public class CourseListWrapper {
    private ArrayList<JambiteCourseItemRS> courses = new ArrayList<JambiteCourseItemRS>();

    public ArrayList<JambiteCourseItemRS> getCourses() {
        return courses;
    }

    public void setCourses(ArrayList<JambiteCourseItemRS> courses) {
        this.courses = courses;
    }


}
