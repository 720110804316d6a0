package com.gardemex.jambite.messaging;

/**
 * Carries one registration number string, read-only and null until filled.
 */
public class JambScoreRS {
    private String regNumber;

    public String getRegNumber() {
        return regNumber;
    }
}
