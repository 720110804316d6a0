/*
 * Groups flash card categories under one subject string, with seen, saved and learnt totals
 * alongside; the category list starts empty.
 */
package com.gardemex.jambite.messaging;

import java.util.ArrayList;

public class FlashCardCategoryRS {
    String subject;
    ArrayList<FlashSubjectCategoryItemRS> cats = new ArrayList<FlashSubjectCategoryItemRS>();
    Integer totalSeen;
    Integer totalSaved;
    /**
     * totalLearnt is a primitive int defaulting to 0, while totalSeen and totalSaved are boxed and
     * stay null, so getTotalSeen and getTotalSaved can return null.
     */
    private int totalLearnt;

    public String getSubject() {
        return subject;
    }

    public void setSubject(final String subject) {
        this.subject = subject;
    }

    public ArrayList<FlashSubjectCategoryItemRS> getCats() {
        return cats;
    }

    public void setCats(ArrayList<FlashSubjectCategoryItemRS> cats) {
        this.cats = cats;
    }

    public Integer getTotalSeen() {
        return totalSeen;
    }

    public void setTotalSeen(Integer totalSeen) {
        this.totalSeen = totalSeen;
    }

    public Integer getTotalSaved() {
        return totalSaved;
    }

    public void setTotalSaved(Integer totalSaved) {
        this.totalSaved = totalSaved;
    }

    public int getTotalLearnt() {
        return totalLearnt;
    }

    public void setTotalLearnt(int totalLearnt) {
        this.totalLearnt = totalLearnt;
    }
}
