package com.gardemex.jambite.messaging;

/**
 * Mutable per-tag tally holding a tag id, name, count and score, all settable.
 */
public class PerformanceReport {
    private long tagId;
    private String name;
    private int count;
    private int score;

    public long getTagId() {
        return tagId;
    }

    public void setTagId(long tagId) {
        this.tagId = tagId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality uses tagId alone, so two reports for the same tag match whatever their name,
        // count or score; a HashSet keeps only one per tag.
        return obj instanceof PerformanceReport && ((PerformanceReport) obj).tagId == tagId;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits of tagId into the low ones, as Long.hashCode does, keeping
        // hashCode consistent with equals; tagId 5 hashes to 5.
        return (int) (tagId ^ (tagId >>> 32));
    }
}
