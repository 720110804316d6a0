package com.gardemex.jambite.messaging;

/**
 * Read-only pair of a note's title and body, each null until filled.
 */
public class JambiteCourseModuleNote {
    private String title;
    private String body;

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }
}
