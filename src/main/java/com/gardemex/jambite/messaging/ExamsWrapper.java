/*
 * Pairs a list of subject items, starting empty, with a boxed Long type that stays null until set.
 */
package com.gardemex.jambite.messaging;

import java.util.ArrayList;

public class ExamsWrapper {

    ArrayList<SubjectItemRS> exams = new ArrayList<SubjectItemRS>();
    Long type;

    public ArrayList<SubjectItemRS> getExams() {
        return exams;
    }

    public void setExams(ArrayList<SubjectItemRS> exams) {
        this.exams = exams;
    }

    public Long getType() {
        return type;
    }

    public void setType(Long type) {
        this.type = type;
    }
}
