/*
 * Holds paging and filter settings for a request: a page size, a starting offset, a sort criterion
 * and a course. offset starts at 0, while max stays null until set.
 */
package com.gardemex.jambite.messaging;

public class MessageRQ {
    private Integer max;
    private Integer offset = 0;
    private String sortCriteria;
    private String course;

    public MessageRQ() {
    }

    /**
     * other must not be null. References are copied, which is enough because Integer and String
     * are immutable, so changing the copy's offset leaves the original untouched.
     */
    public MessageRQ(MessageRQ other) {
        this.max = other.max;
        this.offset = other.offset;
        this.sortCriteria = other.sortCriteria;
        this.course = other.course;
    }

    public Integer getMax() {
        return max;
    }

    public void setMax(Integer max) {
        this.max = max;
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public String getSortCriteria() {
        return sortCriteria;
    }

    public void setSortCriteria(String sortCriteria) {
        this.sortCriteria = sortCriteria;
    }

    public String getCourse() {
        return course;
    }

    public void setCourse(String course) {
        this.course = course;
    }
}
