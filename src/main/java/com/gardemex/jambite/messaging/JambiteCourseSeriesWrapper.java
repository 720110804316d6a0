/*
 * Wraps a list of course series items with a success flag; the list starts empty and the flag
 * defaults to false, so an unset wrapper reads as unsuccessful.
 */
package com.gardemex.jambite.messaging;

import java.util.ArrayList;

public class JambiteCourseSeriesWrapper{
    private ArrayList<JambiteCourseSeriesItemRS> courses = new ArrayList<>();

    public ArrayList<JambiteCourseSeriesItemRS> getCourses() {
        return courses;
    }

    public void setCourses(ArrayList<JambiteCourseSeriesItemRS> courses) {
        this.courses = courses;
    }

    private boolean success;

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
