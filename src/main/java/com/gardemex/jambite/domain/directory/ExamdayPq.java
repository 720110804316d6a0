package com.gardemex.jambite.domain.directory;

/**
 * A past-question paper of a course, from /jambiteCourse/listPastQuestions.
 */
public class ExamdayPq {

    private long id;
    private String subjectName;

    public long getId() {
        return id;
    }

    public String getSubjectName() {
        return subjectName;
    }
}
