package com.gardemex.jambite.messaging;

/**
 * Mutable quiz tag entry: a name and boxed counts for total questions, amount and plan, each null
 * until set. QuizViewItem extends it, and PerformanceReportDataRS declares the same three boxed
 * fields with the same names and types.
 */
public class QuizTagRS {
    private String name;
    private Integer totalQuestions;
    private Integer amount;
    private Integer plan;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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
}
