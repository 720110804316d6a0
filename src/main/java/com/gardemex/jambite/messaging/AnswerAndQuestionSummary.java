/*
 * Holds a list of question items, a list of answer items and a forum id string together as one
 * response object, with plain getters and setters and no logic between them.
 */
package com.gardemex.jambite.messaging;

import java.util.ArrayList;

public class AnswerAndQuestionSummary {
    /**
     * Unlike the lists in the neighbouring wrappers, these two lists start as null, so a caller
     * must set them before iterating over what getQuestions or getAnswers returns.
     */
    ArrayList<QuestionItemRS> questions;
    ArrayList<AnswerItemRS> answers;
    String testDiscussionForumId;

    public ArrayList<QuestionItemRS> getQuestions() {
        return questions;
    }

    public void setQuestions(ArrayList<QuestionItemRS> questions) {
        this.questions = questions;
    }

    public ArrayList<AnswerItemRS> getAnswers() {
        return answers;
    }

    public void setAnswers(ArrayList<AnswerItemRS> answers) {
        this.answers = answers;
    }

    public String getTestDiscussionForumId() {
        return testDiscussionForumId;
    }

    public void setTestDiscussionForumId(String testDiscussionForumId) {
        this.testDiscussionForumId = testDiscussionForumId;
    }
}
