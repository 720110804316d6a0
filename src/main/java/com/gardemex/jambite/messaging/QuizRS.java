package com.gardemex.jambite.messaging;

import java.util.ArrayList;

/**
 * Wraps a list of per-subject quiz groups that starts empty.
 */
public class QuizRS {
    private ArrayList<QuizSubjectRS> quizes = new ArrayList<>();

    public ArrayList<QuizSubjectRS> getQuizes() {
        return quizes;
    }
}
