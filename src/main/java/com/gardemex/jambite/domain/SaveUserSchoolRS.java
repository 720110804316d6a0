/*
 * Single success flag; false unless the reply sets it, with no setter.
 */
package com.gardemex.jambite.domain;

/**
 * Reply of /loginUser/registerCollege.
 */
public class SaveUserSchoolRS {

    private boolean success;

    public boolean getSuccess() {
        return success;
    }
}
