/*
 * Holds one subject group of offline exams for an expandable list: its name, its exams, whether it
 * is collapsed and how many of its exams are downloaded. OfflineExamsRS.parseAndGenerateData fills
 * all four.
 */
package com.gardemex.jambite.messaging;

import java.util.ArrayList;

public class OfflineExamData {
    String name;
    ArrayList<SubjectItemRS> exams = new ArrayList<>();
    /**
     * A Boolean wrapper, not a boolean, so getCollapsed returns null until setCollapsed is called.
     */
    Boolean isCollapsed;
    int totalDownloaded;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<SubjectItemRS> getExams() {
        return exams;
    }

    public void setExams(ArrayList<SubjectItemRS> exams) {
        this.exams = exams;
    }

    public Boolean getCollapsed() {
        return isCollapsed;
    }

    public void setCollapsed(Boolean collapsed) {
        isCollapsed = collapsed;
    }

    public int getTotalDownloaded() {
        return totalDownloaded;
    }

    public void setTotalDownloaded(int totalDownloaded) {
        this.totalDownloaded = totalDownloaded;
    }
}
