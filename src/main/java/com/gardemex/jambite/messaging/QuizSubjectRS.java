package com.gardemex.jambite.messaging;

import java.util.ArrayList;

/**
 * Pairs a subject name with its quiz tag entries; the list starts empty and is returned live.
 */
public class QuizSubjectRS {
    private String subjectName;
    private ArrayList<QuizTagRS> data = new ArrayList<>();

    public String getSubjectName() {
        return subjectName;
    }

    public ArrayList<QuizTagRS> getData() {
        return data;
    }
}
