package com.gardemex.jambite.messaging;

/**
 * Mutable row of performance data: an id, a tag name, a float score, an int rating, boxed total
 * questions, amount and plan, and whether it has been paid. Every field has a setter, so a row can
 * be built in code as well as filled by a reader. PerformanceData extends it and reads hasPaid
 * through getHasPaid.
 */
public class PerformanceReportDataRS {
    private Long id;
    private String tag;
    /**
     * A float, so fractional scores survive; it reads 0.0 when unset.
     */
    private float score;
    private int rating;
    private Integer totalQuestions;
    private Integer amount;
    private Integer plan;
    private boolean hasPaid;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public Integer getTotalQuestions() {
        return totalQuestions;
    }

    public void setTotalQuestions(Integer totalQuestions) {
        this.totalQuestions = totalQuestions;
    }

    public Integer getAmount() {
        return amount;
    }

    public void setAmount(Integer amount) {
        this.amount = amount;
    }

    public Integer getPlan() {
        return plan;
    }

    public void setPlan(Integer plan) {
        this.plan = plan;
    }

    public boolean getHasPaid() {
        return hasPaid;
    }

    public void setHasPaid(boolean hasPaid) {
        this.hasPaid = hasPaid;
    }
}
