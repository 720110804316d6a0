package com.gardemex.jambite.messaging;

import java.util.ArrayList;

/**
 * Wraps a list of per-subject performance groups that starts empty and is returned live.
 */
public class PerformanceReportRS {
    private ArrayList<PerformanceReportSubjectRS> responses = new ArrayList<>();

    public ArrayList<PerformanceReportSubjectRS> getResponses() {
        return responses;
    }
}
