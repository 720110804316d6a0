package com.gardemex.jambite.domain.directory;

/**
 * A line of res/raw/school_level, such as a class or year of study.
 */
public class SchoolLevel {

    private String level;

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }
}
