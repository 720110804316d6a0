/*
 * Adds one boxed id, readable but not settable here, to the fields MessageRS carries.
 */
package com.gardemex.jambite.messaging;

public class TestSummaryMessageRS extends MessageRS {
    private Long id;

    public Long getId() {
        return id;
    }
}
