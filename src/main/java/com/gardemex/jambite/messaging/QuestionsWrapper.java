/*
 * Wraps a list of question items that starts empty; setQuestions stores the given list object
 * itself.
 */
package com.gardemex.jambite.messaging;

import java.util.ArrayList;

public class QuestionsWrapper {
    ArrayList<QuestionItemRS> questions = new ArrayList<>();

    public ArrayList<QuestionItemRS> getQuestions() {
        return questions;
    }

    public void setQuestions(ArrayList<QuestionItemRS> questions) {
        this.questions = questions;
    }
}
