package com.gardemex.jambite.messaging;

/**
 * Read-only score entry: a boxed date that is null when unset, plus int total and score.
 */
public class PerformanceItemRS {
    private Long date;
    private int total;
    private int score;

    public Long getDate() {
        return date;
    }

    public int getTotal() {
        return total;
    }

    public int getScore() {
        return score;
    }
}
