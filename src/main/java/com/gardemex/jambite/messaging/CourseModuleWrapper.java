/*
 * Wraps a list of course module items that starts empty; the field is public as well as exposed by
 * accessors, so code may read or replace it either way.
 */
package com.gardemex.jambite.messaging;

import java.util.ArrayList;

public class CourseModuleWrapper {
    public ArrayList<JambiteCourseModuleItemRS> moduleList = new ArrayList<JambiteCourseModuleItemRS>();

    public ArrayList<JambiteCourseModuleItemRS> getModuleList() {
        return moduleList;
    }

    public void setModuleList(ArrayList<JambiteCourseModuleItemRS> moduleList) {
        this.moduleList = moduleList;
    }

}
