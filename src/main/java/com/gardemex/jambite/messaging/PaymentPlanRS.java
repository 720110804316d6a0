package com.gardemex.jambite.messaging;

/**
 * Read-only plan data: id, name, description, a boxed rate that stays null when absent, and an end
 * date kept as an unparsed string.
 */
public class PaymentPlanRS {
    private int id;
    private String name;
    private String description;
    private Integer rate;
    private String endDate;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Integer getRate() {
        return rate;
    }

    public String getEndDate() {
        return endDate;
    }
}
