package com.gardemex.jambite.domain;

import com.gardemex.jambite.messaging.SubscriptionItemRS;

/**
 * One past subscription from /subscription/history; startDate is in epoch milliseconds.
 */
public class SubscriptionHistory extends SubscriptionItemRS {

    private Long startDate;

    public Long getStartDate() {
        return startDate;
    }
}
