package com.gardemex.jambite.messaging;

import java.util.ArrayList;

/**
 * Pairs a subject name with its performance data rows; the list starts empty and the getter
 * returns it live.
 */
public class PerformanceReportSubjectRS {
    private String subjectName;
    private ArrayList<PerformanceReportDataRS> data = new ArrayList<>();

    public String getSubjectName() {
        return subjectName;
    }

    public ArrayList<PerformanceReportDataRS> getData() {
        return data;
    }
}
