/*
 * Holds one subject; getRequirements in CourseDetailFragment sets it already trimmed and never
 * blank.
 */
package com.gardemex.jambite.domain.directory;

/**
 * A subject a course requires.
 */
public class Requirement {

    private String subject;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }
}
