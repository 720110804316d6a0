/*
 * Extends MessageRS with a list of school forums that starts empty rather than null. getForums
 * returns the live list, so changes made to it alter this object.
 */
package com.gardemex.jambite.messaging.gist;

import com.gardemex.jambite.messaging.MessageRS;

import java.util.ArrayList;

public class SchoolForumRS extends MessageRS {
    private ArrayList<SchoolForumItemRS> forums = new ArrayList<>();

    public ArrayList<SchoolForumItemRS> getForums() {
        return forums;
    }
}
