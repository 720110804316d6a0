package com.gardemex.jambite.domain;

import com.gardemex.jambite.domain.directory.School;

/**
 * A school as /school/schoolList lists it: id, name and the state it is in. Shown by its name.
 */
public class SchoolName extends School {

    private String state;

    public String getState() {
        return state;
    }
}
