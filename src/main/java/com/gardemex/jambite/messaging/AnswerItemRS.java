/*
 * Read-only holder of an answer record: its id, question, answer text and test summary as
 * received, with no setters.
 */
package com.gardemex.jambite.messaging;

public class AnswerItemRS {
    private Long id;
    private Long question;
    private String answer;
    private Long testSummary;

    public Long getId() {
        return id;
    }

    public Long getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }

    public Long getTestSummary() {
        return testSummary;
    }
}
