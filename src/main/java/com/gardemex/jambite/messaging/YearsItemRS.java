/*
 * Pairs an int id with a year string. toString returns the year, so a widget that lists items
 * through toString shows the year text, or null if it was never set.
 */
package com.gardemex.jambite.messaging;

public class YearsItemRS {
    private int id;
    private String year;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    @Override
    public String toString() {
        return year;
    }
}
