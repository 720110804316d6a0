/*
 * Carries a success flag, one course item and a list of update items; the nodes list starts empty
 * instead of null until something replaces it.
 */
package com.gardemex.jambite.messaging;

import com.gardemex.jambite.messaging.gist.UpdatesItemRS;

import java.util.ArrayList;

public class CourseAndDiscussionRS {
    private boolean success;
    private JambiteCourseItemRS course;
    private ArrayList<UpdatesItemRS> nodes = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public JambiteCourseItemRS getCourse() {
        return course;
    }

    public ArrayList<UpdatesItemRS> getNodes() {
        return nodes;
    }
}
