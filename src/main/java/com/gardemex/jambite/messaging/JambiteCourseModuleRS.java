package com.gardemex.jambite.messaging;

import java.util.ArrayList;

/**
 * Adds to the MessageRS result fields a list of module items that starts empty.
 */
public class JambiteCourseModuleRS extends MessageRS {
    private ArrayList<JambiteCourseModuleItemRS> modules = new ArrayList<>();

    public ArrayList<JambiteCourseModuleItemRS> getModules() {
        return modules;
    }
}
